package com.ixrenor.android.sdk;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import stubs.gateway.GatewayStandIn;

/**
 * Runs the gateway stand-in in-process on a free loopback port for one test.
 */
public class GatewayStandInRule extends ExternalResource {

    public static final String LOGIN = "merchant";
    public static final String KEY = "control-key";
    public static final long END_POINT = 853;

    public final TemporaryFolder folder = new TemporaryFolder();
    private GatewayStandIn gateway;
    private int port;

    @Override
    protected void before() throws Throwable {
        folder.create();
        gateway = new GatewayStandIn(LOGIN, KEY, repository());
        port = gateway.start(0);
    }

    @Override
    protected void after() {
        gateway.stop();
        folder.delete();
    }

    /**
     * Stops the gateway before the test ends, so further calls find no server.
     */
    public void stopGateway() {
        gateway.stop();
    }

    public File repository() {
        return new File(folder.getRoot(), "repository");
    }

    public String url(String aPath) {
        return "http://127.0.0.1:" + port + aPath;
    }
}
