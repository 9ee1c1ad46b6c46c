/*
 * A map vector layer that forwards popup requests to its PopupDataSourceCustom and can make a
 * geometry flash. The tile methods turn a Feature's property object into an array of one-key
 * string objects, lowercase the subtitle, and pass these with the feature geometry to the data
 * source. The element and marker methods forward their arguments unchanged. makeFlashLight asks
 * the data source to highlight a geometry and then runs an opacity animation on the whole layer.
 * When that animation ends or is cancelled, the highlight is cleared and the opacity is set back
 * to 1.
 */
package com.vn.solnotro.vtools.Layer.Popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Handler;

import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.core.VariantArrayBuilder;
import com.carto.core.VariantObjectBuilder;
import com.carto.geometry.Feature;
import com.carto.geometry.Geometry;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;

public class PopupVectorLayerCustom extends VectorLayer
{
    /**
     * The same data source is handed to the VectorLayer constructor, so anything the data source
     * adds or highlights is drawn by this layer.
     */
    private final PopupDataSourceCustom popupDataSource;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this layer, so
     * construction must happen on a looper thread. Animator starts posted through it run there.
     */
    private final Handler handler;
    /**
     * Runs from 0 to 1 in 200 ms with a repeat count of 2, so it plays three passes (about 600
     * ms). Each pass fades the layer in from transparent to opaque, which gives the flash.
     */
    private final ValueAnimator valueAnimator;

    public PopupVectorLayerCustom(PopupDataSourceCustom popupDataSource)
    {
        super(popupDataSource);
        this.popupDataSource = popupDataSource;

        this.handler = new Handler();
        this.valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        this.valueAnimator.setDuration(200);
        this.valueAnimator.setRepeatCount(2);
        // Sets the opacity of the entire layer on each frame, not only the highlighted geometry,
        // so every popup element on this layer fades with it.
        this.valueAnimator.addUpdateListener(animator -> this.setOpacity((float) animator.getAnimatedValue()));
        this.valueAnimator.addListener(new ValueAnimator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // After the last pass, the highlight is removed and full opacity is restored, so
                // the layer does not stay at an animated value.
                popupDataSource.clearHighLight();
                PopupVectorLayerCustom.this.setOpacity(1);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                // Android calls onAnimationEnd after onAnimationCancel, so on cancel this clean-up
                // runs a second time there.
                popupDataSource.clearHighLight();
                PopupVectorLayerCustom.this.setOpacity(1);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
    }

    /**
     * Clears only the highlight. A flash that is already running keeps animating the opacity until
     * it ends on its own.
     */
    public void clearElementPopup()
    {
        this.popupDataSource.clearHighLight();
    }

    /**
     * Reports whether the data source currently holds a highlight. This covers both a flash in
     * progress and any highlight it keeps.
     */
    public boolean isShowing()
    {
        return popupDataSource.isHighLight();
    }

    /**
     * The highlight is set first so that it is present when the fade starts. The animator start is
     * posted to the handler's thread because ValueAnimator needs a looper thread, and posting lets
     * the call come from any thread.
     */
    public void makeFlashLight(Geometry geometry)
    {
        this.popupDataSource.makeHighLight(geometry);
        this.handler.post(this.valueAnimator::start);

    }

    /**
     * The subtitle must be non-null unless the feature has a "height" property, because it is
     * lowercased before being passed on.
     */
    public void showPopupContourTile(MapPos position, Feature feature, String header, String
            subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        // Each property becomes its own one-entry object, in the order given by getObjectKeys. For
        // example, {"name":"A","kind":"B"} becomes [{"name":"A"},{"kind":"B"}]. Empty properties
        // give an empty array.
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        // A "height" property replaces the caller's subtitle. For example, a height of "120"
        // yields "120 m".
        if (properties.containsObjectKey("height"))
            subtitle = properties.getObjectElement("height").getString() + " m";
        // The subtitle is lowercased after the height override, so the unit suffix " m" is already
        // lowercase either way.
        this.popupDataSource.showPopupContourTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    /**
     * Element-based popups pass the VectorElement and tap position straight through; the data
     * source decides what to show.
     */
    public void showPopupDgn(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupDgn(position, vectorElement);
    }

    /**
     * Same property flattening as the contour variant, but with no height override, so the
     * caller's subtitle is always used.
     */
    public void showPopupDgnTile(MapPos position, Feature feature, String header, String subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        this.popupDataSource.showPopupDgnTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    public void showPopupDxf(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupDxf(position, vectorElement);
    }

    public void showPopupGeojson(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupGeojson(position, vectorElement);
    }

    public void showPopupGeojsonTile(MapPos position, Feature feature, String header, String subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        this.popupDataSource.showPopupGeojsonTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    public void showPopupGpx(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupGpx(position, vectorElement);
    }

    public void showPopupGtp(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupGtp(position, vectorElement);
    }

    public void showPopupGtpTile(MapPos position, Feature feature, String header, String subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        this.popupDataSource.showPopupGtpTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    public void showPopupKml(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupKml(position, vectorElement);
    }

    /**
     * Builds the same one-key property array and adds a trailing extra entry when attributeOrder
     * is non-null. For example, two properties plus an order give three entries, the last keyed
     * "KEY_PROPERTIES_ATTRIBUTE_ORDER". The receiver must pick out that entry by its key.
     */
    public void showPopupMBTiles(MapPos position, Feature feature, String attributeOrder, String header,
                                 String subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        // When attributeOrder is null, no extra entry is added and the array holds only the
        // feature's own properties.
        if (attributeOrder != null)
        {
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString("KEY_PROPERTIES_ATTRIBUTE_ORDER", attributeOrder);
            builder.addVariant(objectBuilder.buildVariant());
        }

        this.popupDataSource.showPopupMbTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    /**
     * Marker popups carry no tap position; the marker itself is the only input.
     */
    public void showPopupPoint(Marker marker)
    {
        this.popupDataSource.showPopupPoint(marker);
    }

    public void showPopupPolygon(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupPolygon(position, vectorElement);
    }

    public void showPopupPolyline(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupPolyline(position, vectorElement);
    }

    public void showPopupShp(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupShp(position, vectorElement);
    }

    public void showPopupShpTile(MapPos position, Feature feature, String header, String subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        this.popupDataSource.showPopupShpTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    public void showPopupTab(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupTab(position, vectorElement);
    }

    public void showPopupTabTile(MapPos position, Feature feature, String header, String subtitle)
    {
        Variant properties = feature.getProperties();
        VariantArrayBuilder builder = new VariantArrayBuilder();
        for (int i = 0; i < properties.getObjectKeys().size(); i++)
        {
            String keyElement = properties.getObjectKeys().get(i);
            VariantObjectBuilder objectBuilder = new VariantObjectBuilder();
            objectBuilder.setString(keyElement, properties.getObjectElement(keyElement).getString());
            builder.addVariant(objectBuilder.buildVariant());
        }
        this.popupDataSource.showPopupTabTile(position, feature.getGeometry(), header, subtitle.toLowerCase()
                , builder.buildVariant());
    }

    public void showPopupTracklog(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupTracklog(position, vectorElement);
    }

    public void showPopupWaypoint(Marker marker)
    {
        this.popupDataSource.showPopupWaypoint(marker);
    }

    public void showPopupWmsInfo(MapPos position, VectorElement vectorElement)
    {
        this.popupDataSource.showPopupWmsInfo(position, vectorElement);
    }
}
