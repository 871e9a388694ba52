/*
 * An unchangeable pair of a screen layout and its text. toString quotes the text, so empty or
 * space-padded messages can be seen in logs.
 */
package com.ixrenor.android.sdk.reader.miura.config;

import com.ixrenor.android.sdk.reader.miura.apdu.command.DisplayTextCommand.ScreenType;

/**
 * The screen layout and the text of one display message.
 */
public class MiuraMessageConfig {

    public final ScreenType screenType;
    public final String     message;

    public MiuraMessageConfig(ScreenType aScreenType, String aMessage) {
        screenType = aScreenType;
        message = aMessage;
    }

    @Override
    public String toString() {
        return "MiuraMessageConfig{" + screenType + ", '" + message + "'}";
    }
}
