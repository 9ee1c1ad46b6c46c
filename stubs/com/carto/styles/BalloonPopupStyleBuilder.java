// Stand-in for the Carto Mobile SDK, not the original library: builds BalloonPopupStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;
import com.carto.graphics.Color;

public class BalloonPopupStyleBuilder extends BillboardStyleBuilder {
    int cornerRadius = 3;
    int strokeWidth = 1;
    Color leftColor;
    Bitmap leftImage;
    BalloonPopupMargins leftMargins;
    Color rightColor;
    Bitmap rightImage;
    BalloonPopupMargins rightMargins;
    Color titleColor;
    int titleFontSize = 16;
    BalloonPopupMargins titleMargins;
    boolean titleWrap = true;
    Color descriptionColor;
    int descriptionFontSize = 14;
    BalloonPopupMargins descriptionMargins;
    boolean descriptionWrap = true;

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setLeftColor(Color leftColor) {
        this.leftColor = leftColor;
    }

    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }

    public void setLeftMargins(BalloonPopupMargins leftMargins) {
        this.leftMargins = leftMargins;
    }

    public void setRightColor(Color rightColor) {
        this.rightColor = rightColor;
    }

    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }

    public void setRightMargins(BalloonPopupMargins rightMargins) {
        this.rightMargins = rightMargins;
    }

    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public void setTitleMargins(BalloonPopupMargins titleMargins) {
        this.titleMargins = titleMargins;
    }

    public void setTitleWrap(boolean titleWrap) {
        this.titleWrap = titleWrap;
    }

    public void setDescriptionColor(Color descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public void setDescriptionFontSize(int descriptionFontSize) {
        this.descriptionFontSize = descriptionFontSize;
    }

    public void setDescriptionMargins(BalloonPopupMargins descriptionMargins) {
        this.descriptionMargins = descriptionMargins;
    }

    public void setDescriptionWrap(boolean descriptionWrap) {
        this.descriptionWrap = descriptionWrap;
    }

    public BalloonPopupStyle buildStyle() {
        return new BalloonPopupStyle(this);
    }
}
