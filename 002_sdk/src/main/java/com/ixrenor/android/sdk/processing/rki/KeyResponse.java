package com.ixrenor.android.sdk.processing.rki;

import java.util.List;

/**
 * The key files the server made for a KeyRequest, to be written to the reader (JSON through Gson).
 */
public class KeyResponse {
    public List<Entry> entries;

    public static class Entry {
        public String name;
        public byte[] content;
    }
}
