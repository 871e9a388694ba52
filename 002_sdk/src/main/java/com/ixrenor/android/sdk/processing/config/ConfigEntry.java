package com.ixrenor.android.sdk.processing.config;

/**
 * A reader file by name and version (JSON through Gson).
 */
public class ConfigEntry {
    public String name;
    public String version;

    public ConfigEntry(String aName, String aVersion) {
        name = aName;
        version = aVersion;
    }
}
