// Stand-in for the Carto Mobile SDK, not the original library: a popup with a title and a description.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.styles.BalloonPopupStyle;

public class BalloonPopup extends Billboard {
    private final BalloonPopupStyle style;
    private final String title, description;

    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        super(new PointGeometry(pos));
        this.style = style;
        this.title = title;
        this.description = description;
    }

    public BalloonPopup(Billboard baseBillboard, BalloonPopupStyle style, String title, String description) {
        super(baseBillboard);
        this.style = style;
        this.title = title;
        this.description = description;
    }

    public BalloonPopupStyle getStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
