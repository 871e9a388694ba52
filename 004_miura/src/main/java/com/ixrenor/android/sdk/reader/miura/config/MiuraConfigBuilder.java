/*
 * Builds a MiuraConfig fluently. on(...) opens a pending screen for one message, and the row
 * methods append fixed-width 21-character rows to its text. The pending screen is stored when the
 * next on(...) or build is called, so every other call must come after an on(...). Until then, row
 * and screen-type calls throw IllegalStateException. A message given twice keeps its later screen,
 * because the map entry is overwritten.
 */
package com.ixrenor.android.sdk.reader.miura.config;

import com.ixrenor.android.sdk.reader.miura.apdu.command.DisplayTextCommand.ScreenType;

import java.util.HashMap;
import java.util.Map;

import static com.ixrenor.android.sdk.reader.miura.apdu.command.DisplayTextCommand.ScreenType.FOUR_ROWS;

public class MiuraConfigBuilder {

    private final Map<MiuraMessage, MiuraMessageConfig> messages = new HashMap<MiuraMessage, MiuraMessageConfig>();
    
    /**
     * The screen under construction. Its type stays four rows unless fourRows or threeRows changes
     * it.
     */
    private static class PendingMessage {
        MiuraMessage message;
        ScreenType screenType = ScreenType.FOUR_ROWS;
        StringBuilder text = new StringBuilder();
    }

    private PendingMessage pending;
    
    public MiuraConfigBuilder on(MiuraMessage aMessage) {
        // Stores the previous screen before it is replaced; skipping this would lose it.
        addPending();
        pending = new PendingMessage();
        pending.message = aMessage;
        return this;
    }


    public MiuraConfig build() {
        // Stores the final screen, which no later on(...) call would flush.
        addPending();
        return new MiuraConfig(messages);
    }
    
    private void addPending() {
        if(pending != null) {
            messages.put(
                    pending.message, 
                    new MiuraMessageConfig(pending.screenType, pending.text.toString())
            );
        }
    }

    public MiuraConfigBuilder fourRows() {
        checkPending();
        pending.screenType = FOUR_ROWS;
        return this;
    }

    public MiuraConfigBuilder threeRows() {
        checkPending();
        pending.screenType = ScreenType.THREE_ROWS_WITH_SYSTEM_ICONS;
        return this;
    }

    private void checkPending() {
        if(pending == null) {
            throw new IllegalStateException("You need to use on(...) method first");
        }
    }

    public MiuraConfigBuilder progress(int aPercent) {
        checkPending();
        
        // Bounds are inclusive, so 0 and 100 are accepted.
        if(aPercent < 0 || aPercent >100) {
            throw new IllegalStateException("Progress value must be between 0 and 100");
        }
        
        // Bar width is the rounded share of 21 cells. For example, 10% gives round(2.1) = 2 '#',
        // 50% gives round(10.5) = 11, and 80% gives 17. Spaces then pad the row to 21.
        int value = Math.round(21 * (aPercent/100f));
        
        StringBuilder sb = new StringBuilder();
        
        for(int i=0 ; i<value ; i++) {
            sb.append("#");
        }
        
        while(sb.length() < 21) {
            sb.append(" ");
        }
        
        pending.text.append(sb);
        
        return this;
    }


    public MiuraConfigBuilder centerLine(String aText) {
        checkPending();
        
        // A longer text would overflow the fixed 21-character row, so it is rejected instead of
        // truncated.
        if(aText.length() > 21) {
            throw new IllegalStateException(
                    "Text '" + aText + "'has " +
                    "length " + aText.length() + ". " +
                    "Length must be <= 21"
            );
        }
        
        StringBuilder sb = new StringBuilder(aText);
        
        // Pads left then right in turn, so an odd surplus puts the extra space on the left.
        // 'Error' (5 chars) gets 8 spaces on each side, while a 4-character text gets 9 before and
        // 8 after.
        while(sb.length() < 21) {
            sb.insert(0, ' ');
            if(sb.length() < 21) {
                sb.append(' ');
            } else {
                break;
            }
        }
        
        pending.text.append(sb);
        
        return this;
    }

    public MiuraConfigBuilder rightLine(String aText) {
        checkPending();
        if(aText.length() > 21) {
            throw new IllegalStateException("Text length must be <= 21");
        }
        StringBuilder sb = new StringBuilder(aText);
        // Pads on the left only, which right-aligns the text in the row.
        while(sb.length() < 21) {
            sb.insert(0, ' ');
        }
        pending.text.append(sb);
        return this;
    }

    public MiuraConfigBuilder emptyLine() {
        // A single space padded out to a row of 21 spaces.
        return leftLine(" ");
    }

    public MiuraConfigBuilder leftLine(String aText) {
        checkPending();
        if(aText.length() > 21) {
            throw new IllegalStateException("Text length must be <= 21");
        }
        // Pads on the right only, which left-aligns the text.
        StringBuilder sb = new StringBuilder(aText);
        while(sb.length() < 21) {
            sb.append(' ');
        }
        pending.text.append(sb);
        return this;
    }
}
