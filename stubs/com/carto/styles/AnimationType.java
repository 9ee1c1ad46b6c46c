// Stand-in for the Carto Mobile SDK, not the original library: how billboards are animated.
package com.carto.styles;

public enum AnimationType {
    ANIMATION_TYPE_SMOOTHSTEP, ANIMATION_TYPE_SPRING
}
