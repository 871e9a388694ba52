package com.ixrenor.android.sdk.reader.miura.config;

/**
 * The texts the SDK shows on the reader's display; MiuraConfig holds the text of each.
 */
public enum MiuraMessage {
    STARTING,
    INSERT_CARD,
    CARD_BLOCKED,
    FALLBACK_MODE,
    FALLBACK_MODE_WARN,
    GOING_ONLINE,
    SALE_SENDING,
    SALE_RESPONSE_WAITING,
    ADVICE_REQUIRED,
    ADVICE_SENDING,
    ADVICE_RESPONSE_WAITING,
    PROCESSING_ERROR,
    ERROR_REMOVE_CARD,
    APPROVED_REMOVE_CARD,
    DECLINED_REMOVE_CARD,
    FETCHING_LOG,
    INJECTING_KEYS,
    INITIALISING_ENCRYPTION,
    CHECKING_CONFIGURATION,
    CONFIGURATION_ERROR,
    INJECTING_KEYS_ERROR
}
