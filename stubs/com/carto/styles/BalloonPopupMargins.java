// Stand-in for the Carto Mobile SDK, not the original library: the margins of a balloon popup part.
package com.carto.styles;

public class BalloonPopupMargins {
    private final int left, top, right, bottom;

    public BalloonPopupMargins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
