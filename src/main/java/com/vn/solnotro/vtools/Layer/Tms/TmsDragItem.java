/*
 * Builds the floating view shown while a tile-layer row is dragged in a reorderable list. The
 * constructor prepares one white move icon and a utility object once. onBindDragView then copies
 * the dragged row's name and description into the drag view, restyles it for contrast against the
 * accent background, and hides the controls that have no use mid-drag.
 */
package com.vn.solnotro.vtools.Layer.Tms;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.woxthebox.draglistview.DragItem;

public class TmsDragItem extends DragItem {
    private final GeoUtility geoUtility;

    /**
     * When true, the row icon stays visible in the drag view; otherwise it is hidden.
     */
    private final boolean inSetting;
    private final IconicsDrawable icMove;

    public TmsDragItem(Context context, int layoutId, boolean inSetting) {
        super(context, layoutId);

        this.inSetting = inSetting;
        this.geoUtility = new GeoUtility();
        // Built once at 50 dp in white and reused for every drag.
        this.icMove = new IcDrawableCustom(context).IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        super.onBindDragView(clickedView, dragView);

        // Both the clicked row and the drag view must contain every id looked up below, or
        // findViewById returns null and the call on it throws. Text is set to white so it reads
        // against the accent background set further down.
        CharSequence txtLayerName = ((AppCompatTextView) clickedView.findViewById(R.id.txtLayerName)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtLayerName)).setText(txtLayerName);
        ((AppCompatTextView) dragView.findViewById(R.id.txtLayerName)).setTextColor(dragView.getContext().getColor(R.color.white));
        CharSequence txtLayerDesc = ((AppCompatTextView) clickedView.findViewById(R.id.txtLayerDesc)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtLayerDesc)).setText(txtLayerDesc);
        ((AppCompatTextView) dragView.findViewById(R.id.txtLayerDesc)).setTextColor(dragView.getContext().getColor(R.color.white));

        ((AppCompatImageView) dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);
        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));
        // The visibility toggle, menu, opacity label and slider are removed, so the drag view
        // shows only the name, description, move handle and optionally the icon.
        dragView.findViewById(R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.txtOpacity).setVisibility(View.GONE);
        dragView.findViewById(R.id.seekBarOpacity).setVisibility(View.GONE);

        if (inSetting) {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.VISIBLE);
        } else {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }
        // The font is applied after the drag view's content has been filled in.
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }
}
