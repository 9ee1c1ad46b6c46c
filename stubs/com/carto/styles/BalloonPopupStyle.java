// Stand-in for the Carto Mobile SDK, not the original library: how a balloon popup is drawn.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

public class BalloonPopupStyle extends BillboardStyle {
    private final int cornerRadius;
    private final int strokeWidth;
    private final Color leftColor;
    private final Bitmap leftImage;
    private final BalloonPopupMargins leftMargins;
    private final Color rightColor;
    private final Bitmap rightImage;
    private final BalloonPopupMargins rightMargins;
    private final Color titleColor;
    private final int titleFontSize;
    private final BalloonPopupMargins titleMargins;
    private final boolean titleWrap;
    private final Color descriptionColor;
    private final int descriptionFontSize;
    private final BalloonPopupMargins descriptionMargins;
    private final boolean descriptionWrap;

    BalloonPopupStyle(BalloonPopupStyleBuilder b) {
        super(b);
        cornerRadius = b.cornerRadius;
        strokeWidth = b.strokeWidth;
        leftColor = b.leftColor;
        leftImage = b.leftImage;
        leftMargins = b.leftMargins;
        rightColor = b.rightColor;
        rightImage = b.rightImage;
        rightMargins = b.rightMargins;
        titleColor = b.titleColor;
        titleFontSize = b.titleFontSize;
        titleMargins = b.titleMargins;
        titleWrap = b.titleWrap;
        descriptionColor = b.descriptionColor;
        descriptionFontSize = b.descriptionFontSize;
        descriptionMargins = b.descriptionMargins;
        descriptionWrap = b.descriptionWrap;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Color getLeftColor() {
        return leftColor;
    }

    public Bitmap getLeftImage() {
        return leftImage;
    }

    public BalloonPopupMargins getLeftMargins() {
        return leftMargins;
    }

    public Color getRightColor() {
        return rightColor;
    }

    public Bitmap getRightImage() {
        return rightImage;
    }

    public BalloonPopupMargins getRightMargins() {
        return rightMargins;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public BalloonPopupMargins getTitleMargins() {
        return titleMargins;
    }

    public boolean isTitleWrap() {
        return titleWrap;
    }

    public Color getDescriptionColor() {
        return descriptionColor;
    }

    public int getDescriptionFontSize() {
        return descriptionFontSize;
    }

    public BalloonPopupMargins getDescriptionMargins() {
        return descriptionMargins;
    }

    public boolean isDescriptionWrap() {
        return descriptionWrap;
    }
}
