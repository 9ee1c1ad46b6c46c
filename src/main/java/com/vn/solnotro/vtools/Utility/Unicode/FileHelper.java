package com.vn.solnotro.vtools.Utility.Unicode;

import java.nio.charset.Charset;

public class FileHelper {

    /**
     * Reading legacy Vietnamese files with this charset gives one char per byte, which the TCVN3
     * and VNI converters then map to Unicode.
     */
    public static final Charset CHARSET_WINDOW_1252 = Charset.forName("windows-1252");
}
