package com.vn.solnotro.vtools;

/**
 * Holds a named zero constant that callers can use as a default.
 */
public class DefaultValues {

    public static final int ZERO = 0;

}
