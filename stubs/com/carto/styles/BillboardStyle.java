// Stand-in for the Carto Mobile SDK, not the original library: base of the styles for billboards.
package com.carto.styles;

public class BillboardStyle extends Style {
    private final int placementPriority;
    private final BillboardOrientation orientationMode;
    private final boolean scaleWithDPI;
    private final AnimationStyle animationStyle;

    BillboardStyle(BillboardStyleBuilder b) {
        super(b);
        placementPriority = b.placementPriority;
        orientationMode = b.orientationMode;
        scaleWithDPI = b.scaleWithDPI;
        animationStyle = b.animationStyle;
    }

    public int getPlacementPriority() {
        return placementPriority;
    }

    public BillboardOrientation getOrientationMode() {
        return orientationMode;
    }

    public boolean isScaleWithDPI() {
        return scaleWithDPI;
    }

    public AnimationStyle getAnimationStyle() {
        return animationStyle;
    }
}
