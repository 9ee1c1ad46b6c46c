// Stand-in for the Carto Mobile SDK, not the original library: a line.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineStyle;

public class Line extends VectorElement {
    private LineStyle style;

    public Line(MapPosVector poses, LineStyle style) {
        this(new LineGeometry(poses), style);
    }

    public Line(LineGeometry geometry, LineStyle style) {
        super(geometry);
        this.style = style;
    }

    @Override
    public LineGeometry getGeometry() {
        return (LineGeometry) geometry;
    }

    public MapPosVector getPoses() {
        return getGeometry().getPoses();
    }

    public void setPoses(MapPosVector poses) {
        geometry = new LineGeometry(poses);
    }

    public LineStyle getStyle() {
        return style;
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }
}
