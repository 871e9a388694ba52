package com.ixrenor.android.sdk.util;

public class Strings {

    /**
     * True when the text is not null and holds at least one non-whitespace character.
     */
    public static boolean hasText(String aText) {
        return aText != null && aText.trim().length() > 0;
    }
}
