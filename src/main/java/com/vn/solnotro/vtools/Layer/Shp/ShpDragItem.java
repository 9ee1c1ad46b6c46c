/*
 * Builds the floating row shown while an entry of the shapefile list is being dragged. The
 * constructor prepares a white drag icon and a font utility once. Each drag start then calls
 * onBindDragView, which copies the name, path and size texts from the touched row into the drag
 * view, turns them white and sets the move icon. It also hides the per-row action icons.
 */
package com.vn.solnotro.vtools.Layer.Shp;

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

/**
 * Custom drag-item for shp items-list
 */
public class ShpDragItem extends DragItem {
    /**
     * When true, the drag view keeps imgIcon visible; otherwise imgIcon is hidden.
     */
    private final boolean inSetting;
    private final IconicsDrawable icMove;
    private final GeoUtility global;

    public ShpDragItem(Context context, int layoutId, boolean inSetting) {
        super(context, layoutId);
        this.inSetting = inSetting;
        global = new GeoUtility();
        // Built once per drag item and reused on every drag, so the icon is not recreated each
        // time a row is picked up.
        icMove = new IcDrawableCustom(context).IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        super.onBindDragView(clickedView, dragView);
        // Both views must hold AppCompatTextView children with ids txtName, txtPath and txtSize,
        // or the casts and calls fail. The text is copied because the drag view is a separate view
        // from the touched row.
        CharSequence name = ((AppCompatTextView) clickedView.findViewById(R.id.txtName)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setText(name);
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setTextColor(dragView.getContext().getColor(R.color.white));

        CharSequence path = ((AppCompatTextView) clickedView.findViewById(R.id.txtPath)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtPath)).setText(path);
        ((AppCompatTextView) dragView.findViewById(R.id.txtPath)).setTextColor(dragView.getContext().getColor(R.color.white));

        CharSequence size = ((AppCompatTextView) clickedView.findViewById(R.id.txtSize)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtSize)).setText(size);
        ((AppCompatTextView) dragView.findViewById(R.id.txtSize)).setTextColor(dragView.getContext().getColor(R.color.white));

        ((AppCompatImageView) dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);

        // The action icons are hidden so that only the texts and the move handle show while the
        // row is dragged.
        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));
        dragView.findViewById(R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgZoom).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgSearch).setVisibility(View.GONE);

        if (inSetting) {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.VISIBLE);
        } else {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }
}
