/*
 * Renders the floating copy of a list row while it is dragged. On bind, it copies the name, path
 * and size texts from the touched row into the drag view and paints them white. It also sets a
 * move icon that the constructor builds once, tints the row background and hides the row's action
 * icons. The constructor flag decides whether the leading icon stays visible in the dragged copy.
 */
package com.vn.solnotro.vtools.Layer.Kml;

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

public class KmlDragItem extends DragItem {

    private final boolean inSetting;
    private final IconicsDrawable icMove;
    private final GeoUtility global;

    /**
     * inSetting is fixed for the item's lifetime, and the 50 dp white drag icon is built here once
     * and reused for every drag rather than rebuilt on each bind.
     */
    public KmlDragItem(Context context, int layoutId, boolean _inSetting) {

        super(context, layoutId);

        inSetting = _inSetting;

        global = new GeoUtility();

        icMove = new IcDrawableCustom(context).IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);

    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {

        super.onBindDragView(clickedView, dragView);

        // Each text view is looked up by the same id in both the clicked row and the drag view, so
        // both layouts must contain txtName, txtPath and txtSize; a missing id gives null and the
        // chained call throws.
        CharSequence text1 = ((AppCompatTextView) clickedView.findViewById(com.vn.solnotro.vtools.R.id.txtName)).getText();
        ((AppCompatTextView) dragView.findViewById(com.vn.solnotro.vtools.R.id.txtName)).setText(text1);
        ((AppCompatTextView) dragView.findViewById(com.vn.solnotro.vtools.R.id.txtName)).setTextColor(dragView.getContext().getColor(com.vn.solnotro.vtools.R.color.white));

        CharSequence text2 = ((AppCompatTextView) clickedView.findViewById(com.vn.solnotro.vtools.R.id.txtPath)).getText();
        ((AppCompatTextView) dragView.findViewById(com.vn.solnotro.vtools.R.id.txtPath)).setText(text2);
        ((AppCompatTextView) dragView.findViewById(com.vn.solnotro.vtools.R.id.txtPath)).setTextColor(dragView.getContext().getColor(com.vn.solnotro.vtools.R.color.white));

        CharSequence text3 = ((AppCompatTextView) clickedView.findViewById(com.vn.solnotro.vtools.R.id.txtSize)).getText();
        ((AppCompatTextView) dragView.findViewById(com.vn.solnotro.vtools.R.id.txtSize)).setText(text3);
        ((AppCompatTextView) dragView.findViewById(com.vn.solnotro.vtools.R.id.txtSize)).setTextColor(dragView.getContext().getColor(com.vn.solnotro.vtools.R.color.white));

        ((AppCompatImageView) dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);

        dragView.findViewById(com.vn.solnotro.vtools.R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));

        // Visibility, zoom, menu and search buttons are hidden so only the texts and the move
        // handle show while dragging.
        dragView.findViewById(com.vn.solnotro.vtools.R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(com.vn.solnotro.vtools.R.id.imgZoom).setVisibility(View.GONE);
        dragView.findViewById(com.vn.solnotro.vtools.R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(com.vn.solnotro.vtools.R.id.imgSearch).setVisibility(View.GONE);

        if (inSetting) {

            dragView.findViewById(com.vn.solnotro.vtools.R.id.imgIcon).setVisibility(View.VISIBLE);

        } else {

            dragView.findViewById(com.vn.solnotro.vtools.R.id.imgIcon).setVisibility(View.GONE);

        }

        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);

    }

}
