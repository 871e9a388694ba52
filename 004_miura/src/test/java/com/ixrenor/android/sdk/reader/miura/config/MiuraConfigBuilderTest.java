/*
 * Builds a MiuraConfig with display texts for two messages, gives it to a CommandQueue through a
 * ReaderConfigContext, and checks the display commands the queue then returns. text cuts the row
 * text out of a command buffer, and byte 5 of that buffer is P1. The test expects P1 to be 0 for
 * INSERT_CARD and 1 for SALE_SENDING, which was built with threeRows.
 */
package com.ixrenor.android.sdk.reader.miura.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.miura.CommandQueue;
import com.ixrenor.android.sdk.reader.miura.CommandSource;
import com.ixrenor.android.sdk.reader.miura.apdu.command.DisplayTextCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduCommand;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MiuraConfigBuilderTest {

    /**
     * The text of a display command frame: NAD PCB LEN, D2 01 P1 41 Lc, text, LRC.
     */
    private static String text(IApduCommand aCommand) {
        byte[] buffer = aCommand.getBuffer();
        // Skips the eight header bytes NAD, PCB, LEN, D2, 01, P1, 41 and Lc, and drops the final
        // LRC byte.
        return new String(Arrays.copyOfRange(buffer, 8, buffer.length - 1), StandardCharsets.UTF_8);
    }

    @Test
    public void configuredTextsReachTheReaderAsDisplayCommands() throws InterruptedException {
        MiuraConfig config = new MiuraConfigBuilder()
                .on(MiuraMessage.INSERT_CARD)
                .centerLine("Insert Card")
                .rightLine("1.00 RUB")
                .on(MiuraMessage.SALE_SENDING)
                .threeRows()
                .progress(50)
                .leftLine("Sending")
                .build();
        ReaderConfigContext context = new ReaderConfigContext.Builder().proprietaryConfig(config).build();
        CommandQueue commands = CommandQueue.createWithInitialCommands(context);
        // The first two commands the queue returns are taken and discarded, so the next call after
        // displayMessage returns the display command.
        commands.next();
        commands.next();

        commands.displayMessage(CommandSource.JUNIT_TEST, MiuraMessage.INSERT_CARD);
        IApduCommand insertCard = commands.next();
        // Each row comes out 21 characters wide: the 11-character centred text gets 5 spaces on
        // each side, and the 8-character right-aligned text gets 13 spaces before it.
        assertEquals("     Insert Card     " + "             1.00 RUB", text(insertCard));
        assertEquals(0, insertCard.getBuffer()[5]);

        commands.displayMessage(CommandSource.JUNIT_TEST, MiuraMessage.SALE_SENDING);
        IApduCommand saleSending = commands.next();
        // progress(50) fills 11 of the 21 columns with #, since half of 21 is 10.5.
        assertEquals("###########          " + "Sending              ", text(saleSending));
        assertEquals("three rows with system icons", 1, saleSending.getBuffer()[5]);

        // a message without text names itself
        commands.displayMessage(CommandSource.JUNIT_TEST, MiuraMessage.DECLINED_REMOVE_CARD);
        assertTrue(text(commands.next()).contains("DECLINED_REMOVE_CARD"));
    }

    @Test(expected = IllegalStateException.class)
    public void rowLongerThanTheDisplayIsRefused() {
        // The 23-character row is refused as soon as centerLine is called, before build.
        new MiuraConfigBuilder().on(MiuraMessage.STARTING).centerLine("Twenty-three characters");
    }
}
