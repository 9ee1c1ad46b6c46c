// Stand-in for the Carto Mobile SDK, not the original library: an image as width, height and RGBA bytes.
package com.carto.graphics;

public class Bitmap {
    private final int width, height;
    private final byte[] rgba;

    public Bitmap(int width, int height, byte[] rgba) {
        this.width = width;
        this.height = height;
        this.rgba = rgba;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getPixelData() {
        return rgba;
    }
}
