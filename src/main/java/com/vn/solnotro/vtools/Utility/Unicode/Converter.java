package com.vn.solnotro.vtools.Utility.Unicode;

/**
 * Converts text from one character encoding to another. Characters the conversion does not
 * know are passed through unchanged.
 */
public interface Converter {
    String convert(String text);
}
