// Stand-in for ValidateTor (com.raywenderlich.android.validatetor), not the original library: the
// text checks the app uses. Each is false for null.
package com.raywenderlich.android.validatetor;

import java.util.regex.Pattern;

public class ValidateTor {
    private static final Pattern NUMERIC = Pattern.compile("\\d+");
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d+)?|\\.\\d+)");

    /** Digits only, such as "0042". */
    public boolean isNumeric(String text) {
        return text != null && NUMERIC.matcher(text).matches();
    }

    /** Whole number with an optional sign, such as "-12". */
    public boolean isInteger(String text) {
        return text != null && INTEGER.matcher(text).matches();
    }

    /** Number with an optional sign and fraction, such as "-1.5" or ".5". */
    public boolean isDecimal(String text) {
        return text != null && DECIMAL.matcher(text).matches();
    }
}
