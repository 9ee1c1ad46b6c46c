/*
 * Shows a list of field definitions as rows of an editable list built on EditAdapter. Each row
 * gets the field's name and alias, a type icon picked from the field's concrete class and its
 * number flag, and fixed delete and drag icons. The icons are built once in the constructor and
 * shared by every row. A tap on a row's content goes to the registered FieldAdapterListener only
 * while edit mode is off, and setList swaps the backing list and redraws all rows.
 */
package com.vn.solnotro.vtools.Utility.Fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.southernbox.editmode.EditAdapter;
import com.southernbox.editmode.EditLayout;
import com.southernbox.editmode.EditViewHolder;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.List;

public class FieldAdapter extends EditAdapter<FieldItemType> {
    /**
     * Optional; stays null until setFieldAdapterListener is called, and taps are dropped while it
     * is null.
     */
    private FieldAdapterListener fieldAdapterListener;
    private final GeoUtility global;
    private final IconicsDrawable icDelete, icDrag;
    /**
     * One drawable per type is shared by every row, so binding a row sets a drawable and never
     * creates one.
     */
    private final IconicsDrawable icNumber, icString, icDate;

    public interface FieldAdapterListener {
        void onFieldAdapterSelectedItem(FieldItemType item, int position);
    }

    public FieldAdapter(Context context, List<FieldItemType> list) {
        super(context, list);
        global = new GeoUtility();

        IcDrawableCustom icCustom = new IcDrawableCustom(context);
        icDelete = icCustom.IcSizeDp(CommunityMaterial.Icon3.cmd_minus_circle, R.color.material_red_500, 22);
        icDrag = icCustom.IcSizeDpBlue(CommunityMaterial.Icon.cmd_drag_vertical,22);
        icNumber = icCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_numeric_1_box, 18);
        icString = icCustom.IcSizeDpBlue(MaterialDesignIconic.Icon.gmi_text_format, 18);
        icDate = icCustom.IcSizeDpBlue(CommunityMaterial.Icon.cmd_calendar_clock, 20);
    }

    @Override
    public void onBindEditViewHolder(EditViewHolder viewHolder, int i) {
        ((ViewHolder) viewHolder).bindItem(i);
    }

    @Override
    public EditViewHolder onCreateEditViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the list itself; the parent is
        // only used for layout parameters.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_field, parent, false);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        // The delete label gets the bold face in a call of its own, separate from the regular face
        // given to the whole row.
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(v.findViewById(R.id.txtFieldDeleteText));
        return new ViewHolder(v);
    }

    public void setFieldAdapterListener(FieldAdapterListener fieldAdapterListener) {
        this.fieldAdapterListener = fieldAdapterListener;
    }

    public void setList(List<FieldItemType> list) {
        mList = list;
        notifyDataSetChanged();
    }

    class ViewHolder extends EditViewHolder implements View.OnClickListener {
        ViewHolder(View itemView) {
            super(itemView);
        }

        void bindItem(int position) {
            // The cast is needed because the element is read from the inherited list, not from a
            // typed local.
            FieldItemType field = (FieldItemType) mList.get(position);
            ((AppCompatTextView) itemView.findViewById(R.id.txtFieldName)).setText(field.getName());
            ((AppCompatTextView) itemView.findViewById(R.id.txtFieldAlias)).setText(field.getAlias());
            AppCompatImageView img = itemView.findViewById(R.id.imgFieldType);
            // The string icon is the default, so a field that is none of the three subclasses
            // still shows the text icon.
            img.setImageDrawable(icString);
            // Date beats every flag; for text and list fields the number flag decides, e.g. a
            // FieldListType with isNumber true shows the number icon.
            if (field instanceof FieldDateType) {
                img.setImageDrawable(icDate);
            } else if (field instanceof FieldTextType) {
                if (((FieldTextType) field).isNumber()) {
                    img.setImageDrawable(icNumber);
                } else {
                    img.setImageDrawable(icString);
                }
            } else if (field instanceof FieldListType) {
                if (((FieldListType) field).isNumber()) {
                    img.setImageDrawable(icNumber);
                } else {
                    img.setImageDrawable(icString);
                }
            }

            ((AppCompatImageView) itemView.findViewById(R.id.imgFieldDelete)).
                    setImageDrawable(icDelete);
            ((AppCompatImageView)itemView.findViewById(R.id.imgFieldDrag)).setImageDrawable(icDrag);
            // The holder is its own click listener and is set again on each bind, so a reused row
            // always forwards through this holder.
            itemView.findViewById(R.id.fl_content).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Position and item are read when the tap happens, not at bind time, so they follow
            // rows moved by sorting.
            if (!FieldAdapter.this.isEdit() && fieldAdapterListener != null) {
                fieldAdapterListener.onFieldAdapterSelectedItem(mList.get(getAdapterPosition()), getAdapterPosition());
            }
        }

        /**
         * These overrides tell EditViewHolder which child views act as content, edit layout,
         * pre-delete, delete and sort handles; each id must exist in the row layout.
         */
        @Override
        public View setContent(View itemView) {
            return itemView.findViewById(R.id.txtFieldName);
        }

        @Override
        public EditLayout setEditLayout(View itemView) {
            return itemView.findViewById(R.id.edit_layout);
        }

        @Override
        public View setPreDelete(View itemView) {
            return itemView.findViewById(R.id.fl_pre_delete);
        }

        @Override
        public View setDelete(View itemView) {
            return itemView.findViewById(R.id.fl_delete);
        }

        @Override
        public View setSort(View itemView) {
            return itemView.findViewById(R.id.fl_sort);
        }
    }
}
