/*
 * Adapts a plain OutputStream to the Miura output interface, writing each command's byte buffer
 * straight to the wrapped stream with one write call per command.
 */
package com.ixrenor.android.sdk.reader.miurarxtx;

import com.ixrenor.android.sdk.reader.miura.IMiuraOutputStream;
import com.ixrenor.android.sdk.reader.miura.apdu.command.IApduCommand;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RxTxOutputStream implements IMiuraOutputStream {

    private static final Logger LOG = LoggerFactory.getLogger(RxTxOutputStream.class);

    private final OutputStream out;
    private final RateLimiter rateLimiter = new RateLimiter(4*1024);


    public RxTxOutputStream(OutputStream aOutputStream) {
        out = aOutputStream;
    }

    @Override
    public void write(IApduCommand aCommand) throws IOException {
        // A null buffer is only logged; the write below is still attempted with it.
        if(aCommand.getBuffer() == null )
            LOG.error("Buffer is null for command: {}", aCommand);
        LOG.debug("Writing {}", aCommand);
        out.write( aCommand.getBuffer() );
    }
}
