/*
 * Supplies the reader screen text for each MiuraMessage. getConfig returns the MiuraConfig stored
 * in the context's proprietary config, or builds the built-in defaults with MiuraConfigBuilder
 * when there is none. getMessage then looks up a message and makes a placeholder four-row screen
 * for any message without an entry. Each default screen is a run of 21-character rows, some headed
 * by a progress bar.
 */
package com.ixrenor.android.sdk.reader.miura.config;

import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.miura.apdu.command.DisplayTextCommand;

import java.util.Map;

import static com.ixrenor.android.sdk.reader.miura.config.MiuraMessage.*;

public class MiuraConfig {
    
    private final Map<MiuraMessage, MiuraMessageConfig> messages;

    protected MiuraConfig(Map<MiuraMessage, MiuraMessageConfig> aMessages) {
        messages = aMessages;
    }
    
    public static MiuraConfig getConfig(ReaderConfigContext aContext) {
        // A null context or a null proprietaryConfig gives a freshly built default config on every
        // call. Any other proprietaryConfig is cast, so an object of another type throws
        // ClassCastException.
        if(aContext == null || aContext.proprietaryConfig == null) {
            return createDefaultConfig();
        } else {
            return (MiuraConfig) aContext.proprietaryConfig;
        }
    }
    
    public MiuraMessageConfig getMessage(MiuraMessage aMessage) {
        
        MiuraMessageConfig messageConfig = messages.get(aMessage);
        
        // A missing message does not fail. The placeholder text names the message and is not
        // padded into 21-character rows the way builder text is.
        if(messageConfig == null) {
            messageConfig = new MiuraMessageConfig(
                    DisplayTextCommand.ScreenType.FOUR_ROWS, 
                    "Unknown message for " + aMessage
            );
        }
        
        return messageConfig;
    }

    /**
     * Each on(...) starts a new screen, and the calls after it append rows to that screen until
     * the next on(...). Every text fits the 21-character limit that centerLine enforces.
     * progress(n) puts a bar row first, so the online steps show bars rising from 10 to 80
     * percent.
     */
    private static MiuraConfig createDefaultConfig() {
        return new MiuraConfigBuilder()
        .on(STARTING     )
        .emptyLine()
        .centerLine("Please Wait...")
        .on(INSERT_CARD     )
        .emptyLine()
        .centerLine("Insert Card")
        .on(CARD_BLOCKED    )
        .emptyLine()
        .centerLine("CARD BLOCKED")
        .emptyLine()
        .centerLine("Take Card")
        .on(FALLBACK_MODE   )
        .centerLine("CHIP ERROR")
        .emptyLine()
        .centerLine("Swipe Card")
        .on(FALLBACK_MODE_WARN)
        .emptyLine()
        .centerLine("Please, Swipe Card")
        .on(GOING_ONLINE    )
        .progress(10)
        .emptyLine()
        .centerLine("Going Online...")
        .on(SALE_SENDING    )
        .progress(20)
        .emptyLine()
        .centerLine("Sale Sending...")
        .on(SALE_RESPONSE_WAITING)
        .progress(30)
        .emptyLine()
        .centerLine("Sale Waiting...")
        .on(ADVICE_REQUIRED)
        .progress(50)
        .emptyLine()
        .centerLine("Advice Processing...")
        .on(ADVICE_SENDING  )
        .progress(55)
        .emptyLine()
        .centerLine("Advice Sending...")
        .on(ADVICE_RESPONSE_WAITING)
        .progress(80)
        .emptyLine()
        .centerLine("Advice Waiting...")
        .on(PROCESSING_ERROR)
        .emptyLine()
        .centerLine("Processing Error")
        .emptyLine()
        .centerLine("Take Card")
        .on(ERROR_REMOVE_CARD)
        .emptyLine()
        .centerLine("Error")
        .emptyLine()
        .centerLine("Take Card")
        .on(APPROVED_REMOVE_CARD)
        .emptyLine()
        .centerLine("APPROVED")
        .emptyLine()
        .centerLine("Take Card")
        .on(DECLINED_REMOVE_CARD)
        .emptyLine()
        .centerLine("DECLINED")
        .emptyLine()
        .centerLine("Take Card")
        .on(FETCHING_LOG    )
        .emptyLine()
        .centerLine("Fetching Log...")
        .on(INJECTING_KEYS  )
        .emptyLine()
        .centerLine("Injecting Keys...")
        .on(INITIALISING_ENCRYPTION)
        .emptyLine()
        .centerLine("Init Encryption...")
        .emptyLine()
        .centerLine("Please Wait 1-2 min")
        .on(CHECKING_CONFIGURATION)
        .emptyLine()
        .centerLine("Configuring...")
        .on(CONFIGURATION_ERROR)
        .emptyLine()
        .centerLine("Configuration Error")
        .on(INJECTING_KEYS_ERROR)
        .emptyLine()
        .centerLine("Injection Error")
        .build();
    }
}
