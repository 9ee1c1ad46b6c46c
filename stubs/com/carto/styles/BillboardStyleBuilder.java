// Stand-in for the Carto Mobile SDK, not the original library: base of the builders of styles for billboards
// (markers, texts, popups).
package com.carto.styles;

public class BillboardStyleBuilder extends StyleBuilder {
    int placementPriority;
    BillboardOrientation orientationMode = BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA;
    boolean scaleWithDPI = true;
    AnimationStyle animationStyle;

    public void setPlacementPriority(int placementPriority) {
        this.placementPriority = placementPriority;
    }

    public void setOrientationMode(BillboardOrientation orientationMode) {
        this.orientationMode = orientationMode;
    }

    public void setScaleWithDPI(boolean scaleWithDPI) {
        this.scaleWithDPI = scaleWithDPI;
    }

    public void setAnimationStyle(AnimationStyle animationStyle) {
        this.animationStyle = animationStyle;
    }
}
