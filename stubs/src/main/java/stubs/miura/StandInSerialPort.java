// Stand-in for a serial port with a Miura reader on it: each open() connects a new MiuraStandIn through in-process pipes.
package stubs.miura;

import com.ixrenor.android.sdk.reader.rxtx.api.ISerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

/**
 * Each open() creates two new pipes and starts a daemon thread running a new MiuraStandIn with no
 * card delay; the host writes to one pipe and reads the other, and close() closes the host's ends.
 */
public class StandInSerialPort implements ISerialPort {

    private final String            name;
    private final MiuraStandIn.Card card;
    private MiuraStandIn            reader;
    private Pipe                    toReader;
    private Pipe                    fromReader;
    private Thread                  thread;

    public StandInSerialPort(String aName, MiuraStandIn.Card aCard) {
        name = aName;
        card = aCard;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The reader of the last open().
     */
    public MiuraStandIn getReader() {
        return reader;
    }

    @Override
    public synchronized void open() {
        try {
            toReader = Pipe.open();
            fromReader = Pipe.open();
        } catch (IOException e) {
            throw new IllegalStateException("Can't create pipes", e);
        }
        reader = new MiuraStandIn(Channels.newInputStream(toReader.source()), Channels.newOutputStream(fromReader.sink()), card, 0);
        thread = new Thread(reader, "miura-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public InputStream getInputStream() {
        return Channels.newInputStream(fromReader.source());
    }

    @Override
    public OutputStream getOutputStream() {
        return Channels.newOutputStream(toReader.sink());
    }

    /**
     * Ends both directions; the reader stops at the end of its input.
     */
    @Override
    public synchronized void close() {
        try {
            toReader.sink().close();
            fromReader.source().close();
        } catch (IOException e) {
            throw new IllegalStateException("Can't close pipes", e);
        }
    }

    @Override
    public String toString() {
        return "StandInSerialPort{" + name + "}";
    }
}
