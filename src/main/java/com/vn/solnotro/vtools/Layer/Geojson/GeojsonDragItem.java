/*
 * Builds the floating view shown while a GeoJSON list row is dragged in a DragListView. When a
 * drag starts, onBindDragView copies the name, path and size text from the tapped row into the
 * drag view. It then turns that text white, sets the move icon and a translucent accent
 * background, and hides the row's action images. The inSetting flag, fixed at construction,
 * decides whether the drag view keeps its leading icon. Both views need the ids looked up here,
 * since a missing id gives null and the chained calls would then throw.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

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

public class GeojsonDragItem extends DragItem {

    private final boolean inSetting;
    private final GeoUtility global;
    private final IconicsDrawable icMove;
    public GeojsonDragItem(Context context, int layoutId, boolean inSetting) {
        super(context, layoutId);
        this.inSetting = inSetting;
        this.global = new GeoUtility();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);
        // A 50 dp white drag icon, built once and reused for every drag.
        this.icMove = icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical,50);
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        // The base binding runs first, so the text, colors and visibility set below override
        // whatever it put in the drag view.
        super.onBindDragView(clickedView, dragView);
        AppCompatTextView name = clickedView.findViewById(R.id.txtName);
        CharSequence dataName = name.getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtName)).setText(dataName);
        ((AppCompatTextView)dragView.findViewById(R.id.txtName)).setTextColor(dragView.getContext().getColor(R.color.white));

        AppCompatTextView path = clickedView.findViewById(R.id.txtPath);
        CharSequence dataPath = path.getText();
        ((AppCompatTextView)dragView.findViewById(R.id.txtPath)).setText(dataPath);
        ((AppCompatTextView)dragView.findViewById(R.id.txtPath)).setTextColor(dragView.getContext().getColor(R.color.white));

        AppCompatTextView size = clickedView.findViewById(R.id.txtSize);
        CharSequence dataSize = size.getText();
        ((AppCompatTextView)dragView.findViewById(R.id.txtSize)).setText(dataSize);
        ((AppCompatTextView)dragView.findViewById(R.id.txtSize)).setTextColor(dragView.getContext().getColor(R.color.white));
        ((AppCompatImageView)dragView.findViewById(R.id.imgMove)).setImageDrawable(icMove);

        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));

        // These images are hidden on the drag view only; the clicked row keeps them.
        dragView.findViewById(R.id.imgVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgZoom).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgSearch).setVisibility(View.GONE);
        // Visibility is set in both branches, so the result does not depend on the drag view's
        // previous state.
        if (inSetting){
            dragView.findViewById(R.id.imgIcon).setVisibility(View.VISIBLE);
        } else {
            dragView.findViewById(R.id.imgIcon).setVisibility(View.GONE);
        }
        // The font is applied after the texts are set, so it reaches every text view in the drag
        // view.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }

}
