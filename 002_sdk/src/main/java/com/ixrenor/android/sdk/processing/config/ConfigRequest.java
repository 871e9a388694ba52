package com.ixrenor.android.sdk.processing.config;

/**
 * What the reader has now, sent to the config server (JSON through Gson).
 */
public class ConfigRequest {
    public ConfigEntry[] configs;
    public String        osVersion;
    public String        mpiVersion;
    public boolean       testDevice;
}
