/*
 * Builds the marker the clustering layer draws for each group of point markers. A group of one
 * reuses that marker's own style and popup metadata. Larger groups get a badge bitmap picked by
 * count tier, with the count drawn in the centre, and the style is cached by count in
 * markerStylesStore so each count is drawn only once. Groups of two or more also carry, under
 * KEY_GROUP_POINT_MARKER_BOUND, a GeoJSON line through the centres of the grouped elements.
 */
package com.vn.solnotro.vtools.Layer.Point;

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

public class PointClusterElementBuilder extends ClusterElementBuilder {

  /**
   * Metadata key whose value is a GeoJSON line through the member centres; it is set only on
   * clusters of more than one element.
   */
  public static final String KEY_GROUP_POINT_MARKER_BOUND = "KEY_GROUP_POINT_MARKER_BOUND";
  private final int textSizeLevel_1, textSizeLevel_2, textSizeLevel_3, textSizeLevel_4;
  private final int colorText;
  private final Typeface typeface;
  /**
   * Styles keyed by cluster size, kept for the builder's lifetime, so a size seen before reuses
   * its bitmap instead of drawing text again.
   */
  private final SparseArray<MarkerStyle> markerStylesStore;
  /**
   * Template bitmaps for the four count tiers; they are copied before drawing so the templates
   * themselves stay free of text.
   */
  private final Bitmap markerBitmap_level_1;
  private final Bitmap markerBitmap_level_2;
  private final Bitmap markerBitmap_level_3;
  private final Bitmap markerBitmap_level_4;
  private final AnimationStyle animationStyle;
  private final GeoJSONGeometryWriter geometryWriter;

  PointClusterElementBuilder(Context context, Projection projection) {
    GeoUtility geoUtility = new GeoUtility();
    textSizeLevel_1 = geoUtility.dpToPx(16);
    textSizeLevel_2 = geoUtility.dpToPx(17);
    textSizeLevel_3 = geoUtility.dpToPx(18);
    textSizeLevel_4 = geoUtility.dpToPx(19);
    colorText = Color.parseColor("#FFFFFF");
    typeface = geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(context);
    markerStylesStore = new SparseArray<>();
    DrawablesUtil drawablesUtil = new DrawablesUtil();
    markerBitmap_level_1 = drawablesUtil.getBitmap(context, R.drawable.marker_point_cluster_1);
    markerBitmap_level_2 = drawablesUtil.getBitmap(context, R.drawable.marker_point_cluster_2);
    markerBitmap_level_3 = drawablesUtil.getBitmap(context, R.drawable.marker_point_cluster_3);
    markerBitmap_level_4 = drawablesUtil.getBitmap(context, R.drawable.marker_point_cluster_4);
    final AnimationStyleBuilder animBuilder = new AnimationStyleBuilder();
    animBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
    animBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
    animationStyle = animBuilder.buildStyle();
    geometryWriter = new GeoJSONGeometryWriter();
    // Z is turned off so the bound line is written with 2D coordinates only.
    geometryWriter.setZ(false);
    geometryWriter.setSourceProjection(projection);
  }

  /**
   * Joins the centre of each member's bounds in group order into one line, which records where the
   * clustered points lie.
   */
  private LineGeometry getClusterBoundLine(final VectorElementVector elementGroup) {
    final MapPosVector mapPosVector = new MapPosVector();
    for (int i = 0; i < elementGroup.size(); ++i) {
      mapPosVector.add(elementGroup.get(i).getBounds().getCenter());
    }
    return new LineGeometry(mapPosVector);
  }

  @Override
  public VectorElement buildClusterElement(MapPos mapPos, VectorElementVector vectorElementVector) {
    // Looked up first, but for a single Marker the lookup is replaced by that marker's own style
    // just below.
    MarkerStyle markerStyle = markerStylesStore.get((int) vectorElementVector.size());
    Variant metaData = null;
    // A group of one shows the point as it is, so its style and popup metadata carry over; a
    // single element that is not a Marker still gets the count style.
    if (vectorElementVector.size() == 1) {// Lấy Popup metadata của point
      VectorElement vectorElement = vectorElementVector.get(0);
      if (vectorElement instanceof Marker) {
        markerStyle = ((Marker) vectorElement).getStyle();
      }
      if (vectorElement.containsMetaDataKey("KEY_POPUP_METADATA")) {
        metaData = vectorElement.getMetaDataElement("KEY_POPUP_METADATA");
      }
    }
    // Create style marker
    if (markerStyle == null) {
      Bitmap bitmap_cluster;// Dynamic create cluster element
      int sizeMarker, textSize;
      // Tiers: under 10 uses size 32, 10 to 99 uses 40, 100 to 999 uses 48, and 1000 or more uses
      // 56. For example, 250 elements get the level 3 bitmap, size 48 and textSizeLevel_3.
      if (vectorElementVector.size() < 10) {
        // Canvas needs a mutable bitmap, and drawing on the shared template would print this count
        // on every later cluster of the tier.
        bitmap_cluster = markerBitmap_level_1.copy(Bitmap.Config.ARGB_8888, true);
        sizeMarker = 32;
        textSize = textSizeLevel_1;
      } else if (vectorElementVector.size() < 100) {
        bitmap_cluster = markerBitmap_level_2.copy(Bitmap.Config.ARGB_8888, true);
        sizeMarker = 40;
        textSize = textSizeLevel_2;
      } else if (vectorElementVector.size() < 1000) {
        bitmap_cluster = markerBitmap_level_3.copy(Bitmap.Config.ARGB_8888, true);
        sizeMarker = 48;
        textSize = textSizeLevel_3;
      } else {
        bitmap_cluster = markerBitmap_level_4.copy(Bitmap.Config.ARGB_8888, true);
        sizeMarker = 56;
        textSize = textSizeLevel_4;
      }
      // Set text to cluster element
      Canvas canvas = new Canvas(bitmap_cluster);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(textSize);
      paint.setColor(colorText);
      paint.setTypeface(typeface);
      float xPos = canvas.getWidth() / 2f;
      // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
      // until the text is centred vertically: ascent -14 and descent 4 put the baseline 5 px below
      // the middle.
      float yPos = canvas.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2.0f;
      canvas.drawText(String.valueOf(vectorElementVector.size()), xPos, yPos, paint);
      // Create style
      MarkerStyleBuilder styleBuilder = new MarkerStyleBuilder();
      styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap_cluster));
      styleBuilder.setSize(sizeMarker);
      styleBuilder.setAnimationStyle(animationStyle);
      markerStyle = styleBuilder.buildStyle();
      // Save to store
      markerStylesStore.put((int) vectorElementVector.size(), markerStyle); // Add new cluster element to store
    }
    // Create cluster element
    VectorElement clusterElement = new Marker(mapPos, markerStyle);
    if (metaData != null) {
      clusterElement.setMetaDataElement("KEY_POPUP_METADATA", metaData);
    }
    // Single-element clusters have no group extent, so the bound line is written only for two or
    // more members.
    if (vectorElementVector.size() > 1)
      clusterElement.setMetaDataElement(KEY_GROUP_POINT_MARKER_BOUND, new Variant(geometryWriter.writeGeometry(getClusterBoundLine(vectorElementVector))));
    return clusterElement;
  }
}
