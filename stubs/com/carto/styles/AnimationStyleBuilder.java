// Stand-in for the Carto Mobile SDK, not the original library: builds AnimationStyle.
package com.carto.styles;

public class AnimationStyleBuilder {
    private AnimationType fadeAnimationType, sizeAnimationType;

    public void setFadeAnimationType(AnimationType type) {
        fadeAnimationType = type;
    }

    public void setSizeAnimationType(AnimationType type) {
        sizeAnimationType = type;
    }

    public AnimationStyle buildStyle() {
        return new AnimationStyle(fadeAnimationType, sizeAnimationType);
    }
}
