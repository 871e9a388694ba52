/*
 * Holds the BER tags used by the reader message classes, built once at class load either from hex
 * text through parse or from byte values given to BerTag. Several constants hold identical bytes
 * under different names, so a tag match alone cannot tell them apart. The message classes use
 * these constants both in their isApplied checks and to find inner fields.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.android.sdk.util.HexUtil;
import com.ixrenor.tlv.BerTag;

public class Tags {

    /**
     * These four names all hold the single byte E0, so a check against one of them gives no way to
     * tell it apart from the other three.
     */
    public static final BerTag START_TRANSACTION_E0_TEMPLATE   = parse("E0");
    public static final BerTag E0_STREAM_BINARY                = parse("E0");
    public static final BerTag CONTINUE_TRANSACTION_E0_TEMPLATE = parse("E0");
    public static final BerTag SET_SYSTEM_CLOCK_TEMPLATE       = parse("E0");
    /**
     * E1 is shared too, which is why StreamBinaryDataResponseMessage.isApplied also requires an
     * inner DFA304 entry.
     */
    public static final BerTag TAG_E1_RESET_DEVICE             = parse("E1");
    public static final BerTag _E1_STREAM_BINARY_DATA_RESPONSE = parse("E1");
    public static final BerTag _E2_DECISION_REQUIRED           = parse("E2");
    /**
     * The outcome templates are E3 for approved, E4 for online required and E5 for declined, so
     * the order of these lines changes no value.
     */
    public static final BerTag ONLINE_TRANSACTION_REQUIRED     = parse("E4");
    public static final BerTag TRANSACTION_APPROVED            = parse("E3");
    public static final BerTag TRANSACTION_DECLINED            = parse("E5");
    public static final BerTag DEVICE_STATUS_CHANGE            = parse("E6");
    public static final BerTag _8A_AUTHORISATION_RESPONSE_CODE = parse("8A");
    public static final BerTag T48_CARD_STATUS_RESPONSE        = parse("48");
    public static final BerTag MESSAGE                         = parse("C4");
    public static final BerTag DEVICE_STATUS_CHANGE_STATE      = parse("C3");
    /**
     * Multi-byte tags are written here with spaces between the bytes and further down without
     * them, as in "DFA301"; both forms go through the same parse.
     */
    public static final BerTag TRACK_1                         = parse("5f 21");
    public static final BerTag TRACK_2                         = parse("5f 22");
    public static final BerTag TRACK_3                         = parse("5f 23");
    public static final BerTag MASKED_TRACK_2                  = parse("DF AE 22");
    public static final BerTag TRACK_2_EQUIVALENT_DATA         = parse("57");
    public static final BerTag MASKED_TRACK_2_EQUIVALENT_DATA  = parse("DF AE 57");

    public static final BerTag CVM_RESULT_LIST                 = parse("9F34");
    
    /**
     * SelectFileResponseMessage matches 6F as the outer template and reads 80 and 84 from inside
     * it.
     */
    public static final BerTag SELECT_FILE_RESPONSE_MESSAGE      = parse("6F");
    public static final BerTag SELECT_FILE_RESPONSE_FILE_LENGTH  = parse("80");
    public static final BerTag SELECT_FILE_RESPONSE_FILENAME     = parse("84");

    /**
     * EF, DF0D and DF7F are defined again below as _EF_SOFTWARE_INFO, _DF0D_IDENTIFIER and
     * _DF7F_VERSION, with the same bytes built by the BerTag constructor instead of parse.
     */
    public static final BerTag TAG_9F1E_DEVICE_SERIAL_NUMBER    = parse("9F 1E");
    public static final BerTag TAG_EF_SOFT_INFO                 = parse("EF");
    public static final BerTag TAG_DF0D_SOFT_ID                 = parse("DF 0D");
    public static final BerTag TAG_DF7F_SOFT_VERSION            = parse("DF 7F");

    public static final BerTag TAG_DFA102_PIN_ENTRY_STATUS      = parse("DF A1 02");
    public static final BerTag TAG_DFA101_PIN_DIGITS            = parse("DF A1 01");

    /**
     * _9F02_TRANSACTION_AMOUNT below holds the same bytes, 9F 02.
     */
    public static final BerTag TRANSACTION_AMOUNT               = parse("9F 02");
    /**
     * Here the tag bytes are passed as int arguments, for example 0x5F and 0x24 for a two-byte
     * tag, rather than parsed from text.
     */
    public static final BerTag _5A_APPLICATION_PAN              = new BerTag( 0x5A);
    public static final BerTag MASKED_5A_APPLICATION_PAN        = parse("DFAE5A");
    public static final BerTag _5F24_APPLICATION_EXPIRY_DATE    = new BerTag(0x5F, 0x24);
    public static final BerTag _5F20_CARDHOLDER_NAME            = new BerTag( 0x5F, 0x20);
    public static final BerTag _DF0D_IDENTIFIER                 = new BerTag( 0xDF, 0x0D);
    public static final BerTag _DF7F_VERSION                    = new BerTag( 0xDF, 0x7F);

    public static final BerTag _ED_CONFIG_INFO                  = new BerTag( 0xED);
    public static final BerTag _EF_SOFTWARE_INFO                = new BerTag( 0xEF);

    public static final BerTag _DFAE01_P2PE_STATUS              = parse("DF AE 01");

    /**
     * Of DFA301 to DFA304, only the MD5 sum, DFA304, is read by the message classes in this
     * package.
     */
    public static final BerTag _DFA301_OFFSET                   = parse("DFA301");
    public static final BerTag _DFA302_SIZE                     = parse("DFA302");
    public static final BerTag _DFA303_TIMEOUT                  = parse("DFA303");
    public static final BerTag _DFA304_MD5SUM                   = parse("DFA304");

    public static final BerTag _9C_TRANSACTION_TYPE             = parse("9C");
    public static final BerTag _9F02_TRANSACTION_AMOUNT         = parse("9F02");
    public static final BerTag _5F2A_TRANSACTION_CURRENCY       = parse("5F2A");
    public static final BerTag _5F36_TRANSACTION_EXPONENT       = parse("5F36");
    public static final BerTag _9A_TRANSACTION_DATE             = parse("9A");
    public static final BerTag _9F21_TRANSACTION_TIME           = parse("9F21");

    public static final BerTag _DFA204_SELECT_APPLICATION       = parse("DFA204");

    /**
     * Builds a tag spanning the whole parsed array, from offset 0 to its length, so "DF AE 22"
     * gives a three-byte tag. The static fields call it, so it runs during class initialisation.
     */
    private static BerTag parse(String aHex) {
        byte[] bytes = HexUtil.parseHex(aHex);
        return new BerTag(bytes, 0, bytes.length);
    }
}
