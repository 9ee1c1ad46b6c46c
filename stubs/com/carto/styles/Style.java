// Stand-in for the Carto Mobile SDK, not the original library: base of the styles.
package com.carto.styles;

import com.carto.graphics.Color;

public class Style {
    private final Color color;

    Style(StyleBuilder builder) {
        color = builder.color;
    }

    public Color getColor() {
        return color;
    }
}
