// Stand-in for the Carto Mobile SDK, not the original library: a text label.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.styles.TextStyle;

public class Text extends Billboard {
    private final TextStyle style;
    private String text;

    public Text(MapPos pos, TextStyle style, String text) {
        super(new PointGeometry(pos));
        this.style = style;
        this.text = text;
    }

    public TextStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
