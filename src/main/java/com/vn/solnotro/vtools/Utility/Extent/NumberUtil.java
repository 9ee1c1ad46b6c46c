package com.vn.solnotro.vtools.Utility.Extent;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {

    public NumberUtil() {
    }

    /**
     * Rounds half up to the given number of decimal places, so rounding(2.345, 2) is 2.35. NaN and
     * infinite values come back unchanged.
     */
    public double rounding(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
