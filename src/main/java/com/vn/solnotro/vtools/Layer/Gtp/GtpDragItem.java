/*
 * Builds the floating view shown while a row of a drag-and-drop list is being dragged. When a drag
 * starts, onBindDragView copies the name, path and size texts from the touched row into the drag
 * view and turns them white. It also sets a move-handle icon, tints the background and hides the
 * row's action buttons. The inSetting flag, fixed at construction, decides whether the leading
 * icon is shown.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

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

public class GtpDragItem extends DragItem {

    private final GeoUtility global;
    private final IconicsDrawable icMove;
    private final boolean inSetting;

    /**
     * The move icon is built once here and reused by every later drag.
     */
    public GtpDragItem(Context context, int layoutId, boolean inSetting) {
        super(context, layoutId);
        this.inSetting = inSetting;
        global = new GeoUtility();
        // load icon
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);
        icMove = icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        super.onBindDragView(clickedView, dragView);
        // Texts are read from clickedView and written to dragView, so both layouts must contain
        // the same view ids. A missing id makes findViewById return null, and the cast call then
        // fails.
        CharSequence txtName = ((AppCompatTextView) clickedView.findViewById(R.id.txtName)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setText(txtName);
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setTextColor(dragView.getContext().getColor(R.color.white));
        CharSequence txtPath = ((AppCompatTextView) clickedView.findViewById(R.id.txtPath)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtPath)).setText(txtPath);
        ((AppCompatTextView) dragView.findViewById(R.id.txtPath)).setTextColor(dragView.getContext().getColor(R.color.white));
        CharSequence txtSize = ((AppCompatTextView) clickedView.findViewById(R.id.txtSize)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtSize)).setText(txtSize);
        ((AppCompatTextView) dragView.findViewById(R.id.txtSize)).setTextColor(dragView.getContext().getColor(R.color.white));
        ((AppCompatImageView) dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);
        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));
        // The visibility, zoom, menu and search buttons are hidden so the dragged copy shows only
        // the texts and the move handle.
        dragView.findViewById(R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgZoom).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgSearch).setVisibility(View.GONE);
        // The leading icon is forced visible when inSetting is true and hidden otherwise, whatever
        // its state in the touched row.
        if (inSetting) {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.VISIBLE);
        } else {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }

}
