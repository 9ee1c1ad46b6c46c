// Stand-in for the Carto Mobile SDK, not the original library: how billboards fade and grow in.
package com.carto.styles;

public class AnimationStyle {
    private final AnimationType fadeAnimationType, sizeAnimationType;

    AnimationStyle(AnimationType fadeAnimationType, AnimationType sizeAnimationType) {
        this.fadeAnimationType = fadeAnimationType;
        this.sizeAnimationType = sizeAnimationType;
    }

    public AnimationType getFadeAnimationType() {
        return fadeAnimationType;
    }

    public AnimationType getSizeAnimationType() {
        return sizeAnimationType;
    }
}
