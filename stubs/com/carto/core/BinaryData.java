// Stand-in for the Carto Mobile SDK, not the original library: a block of bytes.
package com.carto.core;

public class BinaryData {
    private final byte[] data;

    public BinaryData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
