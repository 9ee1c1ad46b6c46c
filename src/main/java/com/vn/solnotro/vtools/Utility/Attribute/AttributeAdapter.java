/*
 * Shows key/value attributes in a list and lets the user copy them, with values shown and copied
 * either unchanged or passed through a converter built for the TCVN3 or VNI Vietnamese encoding.
 * The JSON overload of setAttributes merges every object of a JSONArray into one ordered map. It
 * puts keys named in an optional comma-separated order list first, then sorts alphabetically
 * unless the caller asked to keep ordering. The current display encoding is state shared by
 * getView, copyAllAsJson and copyAllAsText, so switching it through the setEncodingTo methods both
 * redraws the rows and changes what gets copied.
 */
package com.vn.solnotro.vtools.Utility.Attribute;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeAdapter extends BaseAdapter {

    /**
     * DEFAULT leaves the stored value untouched; the other two values route it through the
     * matching converter.
     */
    public enum DisplayEncoding {TCVN3, VNI, DEFAULT}
    private final Context context;
    private ArrayList<AttributeItem> attributes;
    private final GeoUtility global;
    /**
     * Change it only through setDisplayEncodingCurrent, which also calls notifyDataSetChanged so
     * visible rows are redrawn in the new encoding.
     */
    private DisplayEncoding displayEncodingCurrent;
    /**
     * Built in the constructor; the getters rebuild either one if it is null, so always read them
     * through the getters.
     */
    private Converter converterTCVN3, converterVNI;
    /**
     * hasFieldOrder becomes true when parsed JSON carried an order list; keepOrdering holds the
     * caller's choice and, when true, also turns off the alphabetical sort.
     */
    private boolean hasFieldOrder, keepOrdering;

    private final View.OnLongClickListener onViewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v instanceof AppCompatTextView) {
                AppCompatTextView txtView = (AppCompatTextView) v;

                // Red bold text is only temporary feedback for the copied value; the delayed
                // refresh below removes it.
                txtView.setTextColor(v.getContext().getColor(R.color.material_red_500));
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtView);
                global.copyToClipboard(v.getContext(), txtView.getText().toString());
                global.vibrate(v.getContext(), 100);
                // After 300 ms the refresh makes getView reapply the normal colours and regular
                // typeface, since it resets both on every call.
                v.postDelayed(() -> notifyDataSetChanged(),300);
                return true;
            }
            // Returning false for any other view type leaves the long press to default handling.
            return false;
        }
    };

    public AttributeAdapter(Context context) {
        // Starts from an empty list that the JSON overload of setAttributes can later clear and
        // fill in place.
        this(context, new ArrayList<>());
    }

    public AttributeAdapter(Context context, ArrayList<AttributeItem> attributes) {
        this.context = context;
        // The list is kept by reference, not copied, so the JSON overload of setAttributes clears
        // and refills the caller's own list.
        this.attributes = attributes;
        this.global = new GeoUtility();
        this.displayEncodingCurrent = DisplayEncoding.DEFAULT;
        this.converterTCVN3 = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.TCVN3);
        this.converterVNI = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.VNI);
        hasFieldOrder = false;
        keepOrdering = false;
    }

    private void setDisplayEncodingCurrent(DisplayEncoding displayEncodingCurrent) {
        this.displayEncodingCurrent = displayEncodingCurrent;
        notifyDataSetChanged();
    }

    /**
     * Puts one JSON member per attribute into a single object, so a repeated key keeps only its
     * last value; values use the current encoding, so the copy matches what is on screen.
     */
    public void copyAllAsJson() {
        if (context != null) {
            JSONObject jsonObject = new JSONObject();
            // Convert attributes to Json Object
            for (AttributeItem attributeItem : this.getAttributes()) {
                try {
                    if (displayEncodingCurrent == DisplayEncoding.TCVN3)
                        jsonObject.put(attributeItem.getKey(), getConverterTCVN3().convert(attributeItem.getVal()));
                    else if (displayEncodingCurrent == DisplayEncoding.VNI)
                        jsonObject.put(attributeItem.getKey(), getConverterVNI().convert(attributeItem.getVal()));
                    else
                        jsonObject.put(attributeItem.getKey(), attributeItem.getVal());
                } catch (JSONException e) {
                    // A failing put drops only that attribute; the rest are still copied.
                    e.printStackTrace();
                }
            }
            global.copyToClipboard(context, jsonObject.toString());
        }
    }

    /**
     * Writes one "key: value" line per attribute, e.g. key "Ten" and value "A" give "Ten: A" plus
     * the line separator; blank values stay empty here, not "...".
     */
    public void copyAllAsText() {
        if (context != null) {
            String lineSeparator = System.lineSeparator();
            StringBuilder textBuilder = new StringBuilder();
            for (AttributeItem attrItem : this.getAttributes()) {
                textBuilder.append(attrItem.getKey()).append(":").append(" ");
                if (displayEncodingCurrent == DisplayEncoding.TCVN3)
                    textBuilder.append(getConverterTCVN3().convert(attrItem.getVal()));
                else if (displayEncodingCurrent == DisplayEncoding.VNI)
                    textBuilder.append(getConverterVNI().convert(attrItem.getVal()));
                else
                    textBuilder.append(attrItem.getVal());
                textBuilder.append(lineSeparator);
            }
            global.copyToClipboard(context, textBuilder.toString());
        }
    }

    public ArrayList<AttributeItem> getAttributes() {
        return attributes;
    }

    /**
     * Lazily rebuilds the converter if the field was cleared; VNI below follows the same pattern.
     */
    public Converter getConverterTCVN3() {
        if (converterTCVN3 == null)
            converterTCVN3 = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.TCVN3);
        return converterTCVN3;
    }

    public Converter getConverterVNI() {
        if (converterVNI == null)
            converterVNI = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.VNI);
        return converterVNI;
    }

    @Override
    public int getCount() {
        return attributes.size();
    }

    public DisplayEncoding getDisplayEncodingCurrent() {
        return displayEncodingCurrent;
    }

    @Override
    public Object getItem(int position) {
        return attributes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across a re-sort or reload.
        return position;
    }

    /**
     * A recycled row may still carry the red bold highlight from a long press, so colours,
     * listeners and typeface are reapplied on every call, not only on inflation.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_attribute, parent, false);

        AppCompatTextView txtKey = convertView.findViewById(R.id.txtKey);
        txtKey.setTextColor(context.getColor(R.color.accent));

        AppCompatTextView txtVal = convertView.findViewById(R.id.txtVal);
        txtVal.setTextColor(context.getColor(R.color.primary_text));

        txtKey.setOnLongClickListener(onViewLongClickListener);
        txtVal.setOnLongClickListener(onViewLongClickListener);

        // Excuting
        AttributeItem attributeItem = attributes.get(position);
        txtKey.setText(attributeItem.getKey());
        if (displayEncodingCurrent == DisplayEncoding.TCVN3)
            txtVal.setText(getConverterTCVN3().convert(attributeItem.getVal()));
        else if (displayEncodingCurrent == DisplayEncoding.VNI)
            txtVal.setText(getConverterVNI().convert(attributeItem.getVal()));
        else
            txtVal.setText(attributeItem.getVal());
        // The check uses the raw value, not the converted one; a value of only spaces, e.g. "  ",
        // shows as "...".
        if (TextUtils.isEmpty(attributeItem.getVal().trim())) {
            txtVal.setText("...");
        }

        // Decoration
        if (position % 2 == 0) {
            // Rows alternate colours by position: 0, 2, 4 use item_1 and 1, 3, 5 use item_2.
            convertView.setBackgroundColor(context.getColor(R.color.item_1));
        }
        else {
            convertView.setBackgroundColor(context.getColor(R.color.item_2));
        }
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(convertView);
        return convertView;
    }

    public boolean isHasFieldOrder() {
        return hasFieldOrder;
    }

    public boolean isKeepOrdering() {
        return keepOrdering;
    }

    /**
     * A null array leaves everything unchanged; otherwise the current list is cleared, refilled
     * and the view notified.
     */
    public void setAttributes(JSONArray jsonArray, boolean keepOrdering) {
        if (jsonArray != null) {
            this.hasFieldOrder = false;
            this.keepOrdering = keepOrdering;
            this.attributes.clear();
            Map<String, String> attrMap = new LinkedHashMap<>();
            // The value under this key is a comma-separated list of attribute keys; the key itself
            // never becomes an attribute.
            final String orderKey = "KEY_PROPERTIES_ATTRIBUTE_ORDER";
            String[] orderKeys = new String[0];
            // Members of all objects go into one LinkedHashMap, so a key repeated in a later
            // object replaces the value but keeps its first position.
            for (int i=0; i<jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String _key = keys.next();
                        if (_key.equals(orderKey)) {
                            try {
                                String strOrderKeys = jsonObject.getString(_key);
                                // The split does no trimming, so "c, a" yields "c" and " a", and "
                                // a" matches no key; an empty string yields one empty entry, which
                                // is skipped below.
                                orderKeys = strOrderKeys.split(",");
                                // If several objects carry the order key, the last one read wins.
                                if (orderKeys.length > 0) this.hasFieldOrder = true;
                            } catch (Exception e) {
                                orderKeys = null;
                            }
                            continue;
                        }
                        try {
                            // A value getString rejects is stored as an empty string instead,
                            // which getView then shows as "...".
                            String _val = jsonObject.getString(_key);
                            attrMap.put(_key, _val);
                        } catch (JSONException e) {
                            attrMap.put(_key, "");
                        }
                    }
                } catch (JSONException e) {
                    // An element that is not an object is skipped and reading continues with the
                    // next one.
                    e.printStackTrace();
                }
            }

            // The order list is used only when one was found and the caller asked to keep
            // ordering.
            if (this.hasFieldOrder && this.keepOrdering) {
                if (orderKeys != null && orderKeys.length > 0) {
                    // Adding with Order here
                    for (String orderKey2 : orderKeys) {
                        // Keys are added in the order listed and removed from the map so they are
                        // not added twice; e.g. map a, b, c with order "c,a" gives c, a, then b
                        // from the loop below.
                        if (orderKey2 == null || orderKey2.length() <= 0) continue;
                        // Check with Order here
                        if (attrMap.containsKey(orderKey2)) {
                            this.attributes.add(new AttributeItem(orderKey2, attrMap.get(orderKey2)));
                            // Remove item after we ordered
                            attrMap.remove(orderKey2);
                        }
                    }
                }
            }

            // Adding without Order here
            for (Map.Entry<String, String> entry : attrMap.entrySet()) {
                // Keys not named in the order list follow in their first-seen map order.
                this.attributes.add(new AttributeItem(entry.getKey(), entry.getValue()));
            }

            // Ordering
            if (!this.keepOrdering)
                Collections.sort(attributes, (o1, o2) -> o1.getKey().compareToIgnoreCase(o2.getKey()));
            // Without keepOrdering the case-insensitive sort replaces all prior order, e.g. "b",
            // "A", "c" becomes "A", "b", "c".
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps in the given list as is, with no sorting and without touching the order flags; null is
     * ignored and keeps the current list.
     */
    public void setAttributes(ArrayList<AttributeItem> newAttributes) {
        if (newAttributes != null) {
            this.attributes = newAttributes;
            notifyDataSetChanged();
        }
    }

    public void setEncodingToDefault() {
        setDisplayEncodingCurrent(DisplayEncoding.DEFAULT);
    }

    public void setEncodingToTCVN3() {
        setDisplayEncodingCurrent(DisplayEncoding.TCVN3);
    }

    public void setEncodingToVNI() {
        setDisplayEncodingCurrent(DisplayEncoding.VNI);
    }
}
