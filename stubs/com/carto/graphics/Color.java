// Stand-in for the Carto Mobile SDK, not the original library: an RGBA colour.
package com.carto.graphics;

public class Color {
    private final int argb;

    public Color(short r, short g, short b, short a) {
        this((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255);
    }

    public Color(int argb) {
        this.argb = argb;
    }

    public short getR() {
        return (short) (argb >> 16 & 255);
    }

    public short getG() {
        return (short) (argb >> 8 & 255);
    }

    public short getB() {
        return (short) (argb & 255);
    }

    public short getA() {
        return (short) (argb >>> 24);
    }

    public int getARGB() {
        return argb;
    }
}
