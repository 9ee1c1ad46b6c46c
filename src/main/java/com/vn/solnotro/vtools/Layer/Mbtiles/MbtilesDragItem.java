/*
 * Builds the floating view shown while an MBTiles list row is being dragged. It copies the row's
 * name, zoom, opacity and format texts onto the drag view in white, sets a white drag icon and a
 * translucent accent background, and hides the row's action buttons and opacity slider. The
 * inSetting flag, fixed at construction, decides whether the drag view shows the icon and the
 * opacity text or the zoom text. The typeface is applied last, over the whole drag view.
 */
package com.vn.solnotro.vtools.Layer.Mbtiles;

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

public class MbtilesDragItem extends DragItem {
    /**
     * Used only to reach the font helper at the end of onBindDragView.
     */
    private final GeoUtility global;
    /**
     * Created once in the constructor and then reused for every drag view this instance binds.
     */
    private final IconicsDrawable icMove;
    /**
     * Chooses which row elements stay visible on the drag view; see the branch near the end of
     * onBindDragView.
     */
    private final boolean inSetting;

    public MbtilesDragItem(Context context, int layoutId, boolean inSetting) {
        super(context, layoutId);
        this.inSetting = inSetting;
        global = new GeoUtility();
        icMove = new IcDrawableCustom(context).IcSizeDpWhite(CommunityMaterial.Icon.cmd_drag_vertical, 50);

    }

    /**
     * Copies the texts of the clicked item to the drag view and styles the drag view.
     *
     * @param clickedView The view of the clicked item
     * @param dragView    The view of the item that shows with drag event
     */
    @Override
    public void onBindDragView(View clickedView, View dragView) {
        // The values are read from the clicked row because the drag view starts without the row's
        // data. Both views must contain every id used in this method, or findViewById returns null
        // and the following call throws.
        CharSequence name = ((AppCompatTextView) clickedView.findViewById(R.id.txtMbName)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbName)).setText(name);
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbName)).setTextColor(dragView.getContext().getColor(R.color.white));

        CharSequence zoom = ((AppCompatTextView) clickedView.findViewById(R.id.txtMbZoomDescription)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbZoomDescription)).setText(zoom);
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbZoomDescription)).setTextColor(dragView.getContext().getColor(R.color.white));

        CharSequence opacity = ((AppCompatTextView) clickedView.findViewById(R.id.txtMbOpacityDescription)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbOpacityDescription)).setText(opacity);
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbOpacityDescription)).setTextColor(dragView.getContext().getColor(R.color.white));

        CharSequence format = ((AppCompatTextView) clickedView.findViewById(R.id.txtMbFormat)).getText();
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbFormat)).setText(format);
        ((AppCompatTextView) dragView.findViewById(R.id.txtMbFormat)).setTextColor(dragView.getContext().getColor(R.color.white));

        ((AppCompatImageView) dragView.findViewById(R.id.imgMbMove)).setImageDrawable(icMove);

        // The background, the icon and every view hidden below are set on each bind, so a reused
        // drag view cannot keep an earlier state.
        dragView.findViewById(R.id.rootView).setBackgroundColor(dragView.getContext().getColor(R.color.accent_transparent));
        // These buttons and the slider are hidden in both modes; only the branch below depends on
        // inSetting.
        dragView.findViewById(R.id.imgMbVisible).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMbZoom).setVisibility(View.GONE);

        dragView.findViewById(R.id.imgMbMenu).setVisibility(View.GONE);
        dragView.findViewById(R.id.imgMbSearch).setVisibility(View.GONE);

        dragView.findViewById(R.id.seekBarOpacity).setVisibility(View.GONE);
        // Settings list: the icon and the opacity text are shown and the zoom text is hidden;
        // otherwise the reverse. Both texts were already copied above, even the one that gets
        // hidden.
        if (inSetting) {
            dragView.findViewById(R.id.imgMbIcon).setVisibility(View.VISIBLE);

            dragView.findViewById(R.id.txtMbOpacityDescription).setVisibility(View.VISIBLE);

            dragView.findViewById(R.id.txtMbZoomDescription).setVisibility(View.GONE);

        } else {
            dragView.findViewById(R.id.imgMbIcon).setVisibility(View.GONE);
            dragView.findViewById(R.id.txtMbOpacityDescription).setVisibility(View.GONE);

            dragView.findViewById(R.id.txtMbZoomDescription).setVisibility(View.VISIBLE);

        }

        // Runs after all the texts are set, so the drag view gets the condensed typeface whichever
        // branch ran.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dragView);
    }
}
