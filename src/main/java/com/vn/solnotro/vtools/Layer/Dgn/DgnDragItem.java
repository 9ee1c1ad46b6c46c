/*
 * Builds the floating row shown while a DGN list entry is dragged. The constructor prepares a
 * white drag-handle icon once. Each drag then copies the name, path and size texts from the
 * touched row into the drag view and colours them white. It also tints the background, hides the
 * action icons and shows the leading icon only in settings mode.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.woxthebox.draglistview.DragItem;

public class DgnDragItem extends DragItem {
    /**
     * True for the settings list; decides whether imgIcon shows on the drag view.
     */
    private final boolean inSetting;
    private final GeoUtility global;
    private final IconicsDrawable icMove;

    public DgnDragItem(@Nullable Context context, int id, boolean inSetting) {
        super(context, id);
        this.inSetting = inSetting;
        this.global = new GeoUtility();
        // Created once and reused on every drag instead of being rebuilt per bind.
        icMove = new IcDrawableCustom(context).IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);
    }
    @Override
    public void onBindDragView(View clickedView, View dragView) {
        super.onBindDragView(clickedView, dragView);
        // Both layouts must contain these ids with these view types, or a null lookup or
        // ClassCastException stops the bind.
        CharSequence textName =((AppCompatTextView) clickedView.findViewById(R.id.txtName)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setText(textName);
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setTextColor(dragView.getContext().getColor(R.color.white));
        CharSequence textPath = ((AppCompatTextView) clickedView.findViewById(R.id.txtPath)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtPath)).setText(textPath);
        ((AppCompatTextView) dragView.findViewById(R.id.txtPath)).setTextColor(dragView.getContext().getColor(R.color.white));
        CharSequence textSize =((AppCompatTextView) clickedView.findViewById(R.id.txtSize)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtSize)).setText(textSize);
        ((AppCompatTextView) dragView.findViewById(R.id.txtSize)).setTextColor(dragView.getContext().getColor(R.color.white));
        ((AppCompatImageView)dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);
        // A semi-transparent accent background sets the dragged copy apart from the list.
        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));
        // The visibility, zoom, menu and search icons are all hidden on the drag copy.
        dragView.findViewById(R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgZoom).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgSearch).setVisibility(View.GONE);
        // Both branches set imgIcon explicitly, so no visibility left from an earlier bind stays
        // in place.
        if (inSetting){
            dragView.findViewById(R.id.imgIcon).setVisibility(View.VISIBLE);
        }else {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }
        // The font is applied after all texts are set.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }

}
