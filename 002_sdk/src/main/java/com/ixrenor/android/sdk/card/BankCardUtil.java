/*
 * Maps the leading digits of a card number to a brand name, and cuts a number down to its first
 * six or last four characters. A static table from prefix strings to brand names is filled once
 * when the class loads, expanding ranges and rejecting any prefix given twice. getCardType then
 * looks prefixes up from longest to shortest.
 */
package com.ixrenor.android.sdk.card;

import java.util.HashMap;
import java.util.Map;

public class BankCardUtil {

    public static final String VISA = "Visa";
    public static final String VISA_ELECTRON = "Visa Electron";
    public static final String MASTERCARD = "Mastercard";
    public static final String MAESTRO = "Maestro";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String AMEX = "AMEX";
    public static final String JCB = "JCB";
    public static final String DISCOVER = "Discover";
    public static final String AUSTRALIAN_BANKCARD = "Australian BankCard";

    public static final String UNKNOWN_CARD = "UNKNOWN";
    public static final String INSUFFICIENT_DIGITS = "Unknown";

    // A negative value marks the upper bound of a range started by the previous value
    private static final Map<String , String> SEARCH;
    static {
        Map<String , String> imap = new HashMap<String, String>();
        add(imap, VISA, 4);
        add(imap, VISA_ELECTRON, 4026, 4508, 4844, 4913, 4917);
        add(imap, MASTERCARD, 51, -55);
        add(imap, MAESTRO, 50, 63, 56, -60, 66, -69);
        add(imap, DINERS_CLUB, 3000, -3059, 36, 3800, -3889);
        add(imap, AMEX, 34, 37);
        add(imap, JCB, 3088, -3094, 3096, -3102, 3112, -3359, 3528, -3589);
        add(imap, DISCOVER, 6011);
        add(imap, AUSTRALIAN_BANKCARD, 5610);

        SEARCH = imap;
    }

    /**
     * Walks the varargs: a value followed by a negative one is a range, and both are consumed. Any
     * other value is a single prefix, so MASTERCARD 51, -55 adds "51" through "55".
     */
    private static void add(Map<String, String> aMap, String aType, int... args) {
        for (int i = 0; i < args.length; i++) {
            if(isDiapason(i, args)) {
                addDiapason(aMap, aType, args[i] , -args[i+1]);
                i++;
            } else {
                addSingle(aMap, aType, args[i]);
            }
        }
    }

    private static void addDiapason(Map<String, String> aMap, String aType, int aFrom, int aTo) {
        for (int i = aFrom; i <= aTo; i++) {
            addSingle(aMap, aType, i);
        }
    }

    private static void addSingle(Map<String, String> aMap, String aType, int arg) {
        String digits = String.valueOf(arg);
        if (aMap.containsKey(digits)) {
            // Throwing here during static initialization makes the class fail to load, so two
            // brands claiming the same prefix, for example both listing "56", are caught at first
            // use.
            throw new IllegalStateException(digits+" for "+aType+" is assigned for "+aMap.get(digits));
        }

        aMap.put(digits, aType);
    }

    private static boolean isDiapason(int i, int[] args) {
        // The last element cannot start a range, which also keeps args[i + 1] in bounds.
        return (i != args.length - 1) && args[i + 1] < 0;
    }

    public static String getCardType(String cardNumber) {
        // A null number or one of fewer than four characters gives "Unknown", which is distinct
        // from "UNKNOWN" for an unmatched number.
        if (cardNumber == null || cardNumber.length() < 4) {
            return INSUFFICIENT_DIGITS;
        }

        // The longest prefix wins: "5610..." matches "5610" (Australian BankCard) before "56"
        // (Maestro), and "4026..." is Visa Electron before "4" is tried.
        for (int i = 4; i >= 1; i--) {
            String digits = cardNumber.substring(0, i);
            String type = SEARCH.get(digits);
            if (type!=null) {
                return type;
            }
        }

        return UNKNOWN_CARD;
    }

    public static String getFirst6(String aText) {
        if(aText == null) {
            return null;
        }
        // Shorter input comes back whole, and null stays null.
        return aText.length()<6 ? aText : aText.substring(0, 6);
    }

    public static String getLast4(String aText) {
        if(aText == null) {
            return null;
        }
        return aText.length()<4 ? aText : aText.substring(aText.length() - 4, aText.length());
    }

}
