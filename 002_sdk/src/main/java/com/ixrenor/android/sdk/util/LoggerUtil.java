package com.ixrenor.android.sdk.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One place where the SDK classes get their slf4j loggers.
 */
public class LoggerUtil {

    public static Logger create(Class<?> aClass) {
        return LoggerFactory.getLogger(aClass);
    }

    public static Logger create(String aName) {
        return LoggerFactory.getLogger(aName);
    }
}
