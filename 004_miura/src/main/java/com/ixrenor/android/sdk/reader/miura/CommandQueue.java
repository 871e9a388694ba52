/*
 * Queues APDU commands for a Miura reader connection, together with the result callbacks for most
 * of them. Producers call add or displayMessage, one consumer takes commands with next and a
 * matching callback entry with nextCallback, and both queues keep insertion order. Every add takes
 * a sequence number from a shared counter. A FinishCommand shuts the queue for good: after it only
 * the command classes in accessAnywaySet are still accepted. A queue made by
 * createWithInitialCommands already holds two commands, so they go out before anything else.
 */
package com.ixrenor.android.sdk.reader.miura;

import com.ixrenor.android.sdk.reader.ReaderConfigContext;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ArchiveSystemLog;
import com.ixrenor.android.sdk.reader.miura.apdu.command.CardStatusCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.DisplayTextCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.EmptyApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.command.FinishCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduResultCallback;
import com.ixrenor.android.sdk.reader.miura.apdu.command.ReadBinaryCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.RemoveSystemLog;
import com.ixrenor.android.sdk.reader.miura.apdu.command.SelectFileCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.StreamBinaryCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.SystemClockCommand;
import com.ixrenor.android.sdk.reader.miura.apdu.command.UsbSerialDisconnectCommand;
import com.ixrenor.android.sdk.reader.miura.config.MiuraConfig;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessage;
import com.ixrenor.android.sdk.reader.miura.config.MiuraMessageConfig;
import com.ixrenor.android.sdk.util.LoggerUtil;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class CommandQueue {

    private static final Logger LOG = LoggerUtil.create(CommandQueue.class);


    /**
     * Pairs a caller's callback with the command it belongs to and the sequence number the command
     * got when it was added.
     */
    protected class CallbackEntry {
        public CallbackEntry(IApduResultCallback aCallback, long aIndex, IApduCommand aCommand) {
            callback = aCallback;
            index = aIndex;
            command = aCommand;
        }

        protected final IApduResultCallback callback;
        protected final long                index;
        protected final IApduCommand        command;
    }

    private final MiuraConfig                   config;
    /**
     * Becomes false on the first FinishCommand and never goes back to true for this instance;
     * volatile so adds from other threads see the change.
     */
    private volatile boolean                    accepting  = true;
    /**
     * Bounded to 200 entries; add on a full ArrayBlockingQueue throws IllegalStateException
     * instead of blocking.
     */
    private final BlockingQueue<IApduCommand>   theQueue;
    /**
     * Holds one entry for each queued command except CardStatusCommand and StreamBinaryCommand, so
     * it can be shorter than theQueue.
     */
    private final Queue<CallbackEntry>          callbackQueue;
    private final AtomicLong                    commandIndex = new AtomicLong(0);
    /**
     * Compared with getClass(), so only these exact classes pass after finish, not their
     * subclasses.
     */
    private final Set<Class<? extends IApduCommand>> accessAnywaySet;
    private static final EmptyApduResultCallback EMPTY_CALLBACK = new EmptyApduResultCallback();

    public static CommandQueue createWithInitialCommands(ReaderConfigContext aContext) {
        CommandQueue commands = new CommandQueue(MiuraConfig.getConfig(aContext));
        // A fresh queue starts with RemoveSystemLog followed by SystemClockCommand, so with an
        // empty queue these are indexes 1 and 2.
        commands.add(CommandSource.CONNECTION_THREAD, new RemoveSystemLog());
        commands.add(CommandSource.CONNECTION_THREAD, new SystemClockCommand());
        return commands;
    }

    private CommandQueue(MiuraConfig aConfig) {
        this(aConfig, new ArrayBlockingQueue<IApduCommand>(200));
    }

    private CommandQueue(MiuraConfig aConfig, BlockingQueue<IApduCommand> aQueue) {
        theQueue = aQueue;
        config = aConfig;
        callbackQueue = new ArrayBlockingQueue<CallbackEntry>(200);
        accessAnywaySet = new HashSet<Class<? extends IApduCommand>>();
        accessAnywaySet.add(ArchiveSystemLog.class);
        accessAnywaySet.add(UsbSerialDisconnectCommand.class);
        accessAnywaySet.add(SelectFileCommand.class);
        accessAnywaySet.add(DisplayTextCommand.class);
        accessAnywaySet.add(ReadBinaryCommand.class);
    }


    public void add(CommandSource aSource, IApduCommand aCommand) {
        add(aSource, aCommand, EMPTY_CALLBACK);
    }

    public void add(CommandSource aSource, IApduCommand aCommand, IApduResultCallback aCallback) {
        // The index is taken before any filtering, so rejected commands and FinishCommand also use
        // a number and the logged indexes can have gaps.
        long index = commandIndex.incrementAndGet();
        if(aCommand instanceof FinishCommand) {
            accepting = false;
            LOG.debug("Got dead packet. Disable accepting any commands");
            // The FinishCommand itself is never queued and its callback is never stored.
            return;
        }

        // Example: after finish, a DisplayTextCommand still goes through, but any class not in
        // accessAnywaySet is logged and dropped, and its callback is never stored or called.
        if(!accepting && !accessAnywaySet.contains(aCommand.getClass())) {
            LOG.debug("Skipping command {} from {} (not in {})", aCommand, aSource, accessAnywaySet);
            return;
        }


        // skip some commands
        if(aCommand instanceof CardStatusCommand || aCommand instanceof StreamBinaryCommand) {
            LOG.debug("#pool# SKIP_ADD:{} {} -> {}", index, aSource, aCommand );
        } else {
            LOG.debug("#pool# ADD:{} {} -> {}", index, aSource, aCommand );
            callbackQueue.add(new CallbackEntry(aCallback, index, aCommand));
        }
        // The callback entry goes in before the command, so when a consumer gets a command its
        // entry is already waiting.
        theQueue.add(aCommand);
    }

    public void displayMessage(CommandSource aSource, MiuraMessage aMessage) {
        LOG.debug("Displaying message: {}", aMessage);
        // The text and screen type come from the reader config for this message, and the command
        // is queued with the empty callback.
        MiuraMessageConfig messageConfig = config.getMessage(aMessage);
        add(aSource, new DisplayTextCommand(messageConfig.screenType, messageConfig.message));
    }

    public IApduCommand next() throws InterruptedException {
        // Waits up to one second and returns null on timeout, so callers must handle null as
        // "nothing to send yet".
        return theQueue.poll(1, TimeUnit.SECONDS);
    }

    public CallbackEntry nextCallback() {
        // Does not wait: returns null at once when no entry is waiting.
        return callbackQueue.poll();
    }
}
