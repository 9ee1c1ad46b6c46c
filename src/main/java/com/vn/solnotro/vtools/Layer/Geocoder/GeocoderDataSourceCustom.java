/*
 * Keeps a single balloon popup on the map for a geocoder result. The constructor builds one
 * BalloonPopupStyle from the map view's context, with a blue pin on the left, an arrow on the
 * right, a white background, dark text, and wrapping title and description. notifyPopup reuses
 * that style for each popup and empties the source before adding, so each call replaces whatever
 * popup was there.
 */
package com.vn.solnotro.vtools.Layer.Geocoder;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;
import com.carto.styles.AnimationStyleBuilder;
import com.carto.styles.AnimationType;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyle;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.BalloonPopup;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

public class GeocoderDataSourceCustom extends LocalVectorDataSource {
    private final BalloonPopupStyle balloonPopupStyle;
    public GeocoderDataSourceCustom(MapViewCustom mapViewCustom) {
        // Uses the map view's base projection, so positions given to notifyPopup must be in that
        // projection.
        super(mapViewCustom.getProjectionBase());
        Color white = new Color(android.graphics.Color.parseColor("#FAFAFA"));
        Color black = new Color(android.graphics.Color.parseColor("#212121"));
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(mapViewCustom.getContext());
        // The icons are drawn as Android bitmaps at 18 dp and 16 dp, then converted, because the
        // style builder takes Carto bitmaps.
        Bitmap pinblue = BitmapUtils.createBitmapFromAndroidBitmap(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_pin_outline, 18).toBitmap());
        Bitmap arow = BitmapUtils.createBitmapFromAndroidBitmap(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_menu_right, 16).toBitmap());
        // The popup fades in with a smoothstep curve and grows in size with a spring curve.
        AnimationStyleBuilder animationStyleBuilder = new AnimationStyleBuilder();
        animationStyleBuilder.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animationStyleBuilder.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        BalloonPopupStyleBuilder balloonPopupStyleBuilder = new BalloonPopupStyleBuilder();
        balloonPopupStyleBuilder.setColor(white);
        balloonPopupStyleBuilder.setCornerRadius(5);
        balloonPopupStyleBuilder.setDescriptionWrap(true);
        balloonPopupStyleBuilder.setTitleWrap(true);
        balloonPopupStyleBuilder.setTitleFontSize(15);
        balloonPopupStyleBuilder.setDescriptionFontSize(13);
        balloonPopupStyleBuilder.setTitleColor(black);
        balloonPopupStyleBuilder.setDescriptionColor(black);
        balloonPopupStyleBuilder.setStrokeWidth(0);
        // The maximum placement priority makes this popup win over other labels and popups when
        // their placements collide.
        balloonPopupStyleBuilder.setPlacementPriority(Integer.MAX_VALUE);
        balloonPopupStyleBuilder.setAnimationStyle(animationStyleBuilder.buildStyle());
        // Margins are left, top, right, bottom. The title gets 5 above and 2 below, and the
        // description 2 above and 5 below, leaving a gap of 4 between them.
        BalloonPopupMargins balloonPopupMargins = new BalloonPopupMargins(0, 5, 0, 2);
        BalloonPopupMargins balloonPopupDescription = new BalloonPopupMargins(0, 2, 0, 5);
        balloonPopupStyleBuilder.setTitleMargins(balloonPopupMargins);
        balloonPopupStyleBuilder.setDescriptionMargins(balloonPopupDescription);
        balloonPopupStyleBuilder.setRightImage(arow);
        BalloonPopupMargins balloonPopupRightMargins = new BalloonPopupMargins(10, 5, 10, 5);
        balloonPopupStyleBuilder.setRightMargins(balloonPopupRightMargins);
        balloonPopupStyleBuilder.setRightColor(white);
        BalloonPopupMargins balloonPopupLeftMargins = new BalloonPopupMargins(10, 5, 10, 5);
        balloonPopupStyleBuilder.setLeftMargins(balloonPopupLeftMargins);
        balloonPopupStyleBuilder.setLeftColor(white);
        balloonPopupStyleBuilder.setLeftImage(pinblue);
        balloonPopupStyle = balloonPopupStyleBuilder.buildStyle();
    }

    void notifyPopup(MapPos pos, String title, String des){
        // Clearing first keeps this source at one popup after each call.
        clear();
        BalloonPopup balloonPopup = new BalloonPopup(pos, balloonPopupStyle, title, des);
        add(balloonPopup);
    }
}
