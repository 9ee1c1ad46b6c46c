// Stand-in for the Carto Mobile SDK, not the original library: base of the style builders.
package com.carto.styles;

import com.carto.graphics.Color;

public class StyleBuilder {
    Color color = new Color(0xFFFFFFFF);

    public void setColor(Color color) {
        this.color = color;
    }
}
