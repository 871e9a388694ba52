/*
 * Callback with a single no-argument method, reconnect, for implementers to act on.
 */
package com.ixrenor.android.sdk.reader.common.bluetooth;

public interface IRestartConnectionListener {

    void reconnect();
}
