/*
 * Static helpers for BigDecimal: a positivity test and adding or subtracting one, each returning a
 * new value.
 */
package net.garvetra.tso.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

    /**
     * compareTo ignores scale, so 0.00 counts as zero and yields false.
     */
    public static boolean isGreatThanZero(BigDecimal value) {
        return value.compareTo(BigDecimal.ZERO) > 0;
    }

    public static BigDecimal increaseValueByOne(BigDecimal value) {
        return value.add(BigDecimal.ONE);
    }

    public static BigDecimal decreaseValueByOne(BigDecimal value) {
        return value.subtract(BigDecimal.ONE);
    }

}
