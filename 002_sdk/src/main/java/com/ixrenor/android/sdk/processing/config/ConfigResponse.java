package com.ixrenor.android.sdk.processing.config;

/**
 * The files the reader has to get, by group (JSON through Gson). A null or empty group has none.
 */
public class ConfigResponse {
    public ConfigEntry[] os;
    public ConfigEntry[] mpi;
    public ConfigEntry[] configs;
}
