/*
 * Turns each cluster of waypoint elements into a single marker for the clustered layer. A cluster
 * of one reuses that element's marker style and popup metadata. A larger cluster gets a badge
 * bitmap with its member count drawn in, taken from one of four size tiers. Generated styles are
 * cached by count so each count's badge is drawn only once. Clusters with more than one member
 * also carry a GeoJSON line through their members' centers, written from the projection passed in.
 */
package com.vn.solnotro.vtools.Layer.Waypoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.LineGeometry;
import com.carto.layers.ClusterElementBuilder;
import com.carto.projections.Projection;
import com.carto.styles.AnimationStyle;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.DrawablesUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class WaypointClusterElementBuilder extends ClusterElementBuilder {
    /**
     * Metadata key for the GeoJSON line through the member centers; it is set only on clusters
     * with more than one element.
     */
    public static final String KEY_GROUP_WAYPOINT_MARKER_BOUND = "KEY_GROUP_WAYPOINT_MARKER_BOUND";

    private final int textSizeLevel_1, textSizeLevel_2, textSizeLevel_3, textSizeLevel_4;
    private final int colorText;
    private final Bitmap markerBitmap_level_1, markerBitmap_level_2, markerBitmap_level_3, markerBitmap_level_4;
    private final AnimationStyle animationStyle;
    private final Typeface typeface;
    /**
     * Cache keyed by element count and never cleared, so every later cluster of the same size
     * reuses the first badge built for it.
     */
    private final SparseArray<MarkerStyle> markerStylesStore;
    private final GeoJSONGeometryWriter geometryWriter;

    /**
     * Text size grows by one dp per tier, from 16 to 19, and is drawn white in a condensed bold
     * face.
     */
    WaypointClusterElementBuilder(Context context, Projection projection) {
        GeoUtility utility = new GeoUtility();
        textSizeLevel_1 = utility.dpToPx(16);
        textSizeLevel_2 = utility.dpToPx(17);
        textSizeLevel_3 = utility.dpToPx(18);
        textSizeLevel_4 = utility.dpToPx(19);
        colorText = Color.parseColor("#FFFFFF");
        typeface = utility.getFontsUtil().getTypefaceRobotoCondensedBold(context);
        markerStylesStore = new SparseArray<>();
        DrawablesUtil drawablesUtil = new DrawablesUtil();
        markerBitmap_level_1 = drawablesUtil.getBitmap(context, R.drawable.marker_waypoint_cluster_1);
        markerBitmap_level_2 = drawablesUtil.getBitmap(context, R.drawable.marker_waypoint_cluster_2);
        markerBitmap_level_3 = drawablesUtil.getBitmap(context, R.drawable.marker_waypoint_cluster_3);
        markerBitmap_level_4 = drawablesUtil.getBitmap(context, R.drawable.marker_waypoint_cluster_4);
        AnimationStyleBuilder animBuilder = new AnimationStyleBuilder();
        animBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        animationStyle = animBuilder.buildStyle();
        // Writes 2D GeoJSON, converting coordinates from the layer's projection.
        geometryWriter = new GeoJSONGeometryWriter();
        geometryWriter.setZ(false);
        geometryWriter.setSourceProjection(projection);
    }

    /**
     * Joins the bounds centers in vector order, so the result is a path through the members, not
     * an outline.
     */
    private LineGeometry getClusterBoundLine(VectorElementVector elementVector) {
        MapPosVector mapPosVector = new MapPosVector();
        for (int i = 0; i < elementVector.size(); i++) {
            mapPosVector.add(elementVector.get(i).getBounds().getCenter());
        }
        return new LineGeometry(mapPosVector);
    }

    @Override
    public VectorElement buildClusterElement(MapPos mapPos, VectorElementVector elements) {
        // The cache is checked first; for a single Marker element the result is replaced below by
        // that marker's own style.
        MarkerStyle markerStyle = markerStylesStore.get((int) elements.size());
        Variant popupData = null;
        // A single element that is not a Marker keeps the cached or generated badge for the count
        // "1".
        if (elements.size() == 1) {
            VectorElement element = elements.get(0);
            if (element instanceof Marker) {
                markerStyle = ((Marker) element).getStyle();
            }
            if (element.containsMetaDataKey("KEY_POPUP_METADATA")) {
                popupData = element.getMetaDataElement("KEY_POPUP_METADATA");
            }
        }
        // Tiers: under 10 uses level 1 at size 32, under 100 uses level 2 at 40, under 1000 uses
        // level 3 at 48, and anything larger uses level 4 at 56. For example, 250 elements give
        // the level-3 bitmap, size 48, 18dp text and the label "250".
        if (markerStyle == null) {
            int sizeMarker, textSize;
            Bitmap bitmap;
            if (elements.size() < 10) {
                // A mutable copy is required: drawing on the shared source bitmap would stamp
                // numbers onto every later badge.
                bitmap = markerBitmap_level_1.copy(Bitmap.Config.ARGB_8888, true);
                sizeMarker = 32;
                textSize = textSizeLevel_1;
            } else if (elements.size() < 100) {
                bitmap = markerBitmap_level_2.copy(Bitmap.Config.ARGB_8888, true);
                sizeMarker = 40;
                textSize = textSizeLevel_2;
            } else if (elements.size() < 1000) {
                bitmap = markerBitmap_level_3.copy(Bitmap.Config.ARGB_8888, true);
                sizeMarker = 48;
                textSize = textSizeLevel_3;
            } else {
                bitmap = markerBitmap_level_4.copy(Bitmap.Config.ARGB_8888, true);
                sizeMarker = 56;
                textSize = textSizeLevel_4;
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            paint.setColor(colorText);
            paint.setTypeface(typeface);
            float textX = canvas.getWidth() / 2.0f;
            // Ascent is negative and descent positive, so subtracting their mean centers the
            // glyphs vertically. For example, ascent -14 and descent 4 give a mean of -5, which
            // puts the baseline at half the height plus 5.
            float textY = canvas.getHeight() / 2.0f - (paint.descent() + paint.ascent()) / 2.0f;
            String number = String.valueOf(elements.size());
            canvas.drawText(number, textX, textY, paint);
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
            markerStyleBuilder.setSize(sizeMarker);
            markerStyleBuilder.setAnimationStyle(animationStyle);
            markerStyle = markerStyleBuilder.buildStyle();
            // Only generated badges are cached; a style taken from a single marker never enters
            // the store.
            markerStylesStore.put((int) elements.size(), markerStyle);
        }
        VectorElement vectorElement = new Marker(mapPos, markerStyle);
        if (popupData != null) {
            // Popup data reaches the cluster marker only when the cluster holds exactly one
            // element.
            vectorElement.setMetaDataElement("KEY_POPUP_METADATA", popupData);
        }
        if (elements.size() > 1) {
            vectorElement.setMetaDataElement(KEY_GROUP_WAYPOINT_MARKER_BOUND,
                    new Variant(geometryWriter.writeGeometry(getClusterBoundLine(elements))));
        }
        return vectorElement;
    }
}
