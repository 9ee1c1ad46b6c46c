/*
 * Feeds a list of field names to a spinner or list view, one text row per name. It reuses recycled
 * rows and styles each newly inflated row once with the Roboto Condensed font through GeoUtility.
 */
package com.vn.solnotro.vtools.Layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.List;

/**
 * Spinner adapter over a layer's field names. Items are the names themselves, so
 * getSelectedItem().toString() gives the chosen field; the item id is the position.
 */
public class LayerFieldsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, not copied, so later changes to the caller's list show after
     * notifyDataSetChanged.
     */
    private final List<String> fields;
    private final GeoUtility global = new GeoUtility();

    public LayerFieldsAdapter(Context context, List<String> fields) {
        this.context = context;
        this.fields = fields;
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public Object getItem(int position) {
        return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows get the font, since a recycled convertView already has it. A recycled row
        // only has its text reset.
        if (null == convertView) {
            // With a null parent, the layout params of the XML root are not applied to the row.
            convertView = View.inflate(context, R.layout.item_string, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(convertView);
        }
        AppCompatTextView txtItemValue = convertView.findViewById(R.id.txtItemValue);
        txtItemValue.setText(fields.get(position));
        return convertView;
    }
}
