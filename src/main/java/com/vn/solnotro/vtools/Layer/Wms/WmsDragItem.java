/*
 * Builds the floating view shown while a layer row is dragged in a drag-and-drop list. When a drag
 * starts, the list library calls onBindDragView with the pressed row and the drag view. The name
 * and description are copied across and restyled white on an accent background. The row's controls
 * are hidden, so only the labels, the drag handle and, in settings mode, the icon remain.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.woxthebox.draglistview.DragItem;

public class WmsDragItem extends DragItem {

    private final GeoUtility global;
    private final IconicsDrawable icMove;
    private final boolean inSetting;

    public WmsDragItem(Context context, int layoutId, boolean isSetting) {
        super(context, layoutId);
        this.inSetting = isSetting;
        this.global = new GeoUtility();
        // Built once here and reused for every drag, so each drag view shows the same 50 dp white
        // vertical-drag icon.
        this.icMove = new IcDrawableCustom(context).IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        super.onBindDragView(clickedView, dragView);

        // The drag view is a separate inflated copy of the layout, so the text has to be copied
        // from the clicked row on each drag.
        CharSequence text =  ((AppCompatTextView)clickedView.findViewById(R.id.txtLayerName)).getText();
        ((AppCompatTextView)dragView.findViewById(R.id.txtLayerName)).setText(text);
        ((AppCompatTextView)dragView.findViewById(R.id.txtLayerName)).setTextColor(dragView.getContext().getColor(R.color.white));

        CharSequence textDesc =  ((AppCompatTextView)clickedView.findViewById(R.id.txtLayerDesc)).getText();
        ((AppCompatTextView)dragView.findViewById(R.id.txtLayerDesc)).setText(textDesc);
        ((AppCompatTextView)dragView.findViewById(R.id.txtLayerDesc)).setTextColor(dragView.getContext().getColor(R.color.white));

        ((AppCompatImageView)dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);
        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));

        dragView.findViewById(R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.txtOpacity).setVisibility(View.GONE);
        dragView.findViewById(R.id.seekBarOpacity).setVisibility(View.GONE);

        // Only the settings screen shows the layer icon; elsewhere it stays hidden.
        if(inSetting) {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.VISIBLE);
        } else {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }

        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }
}
