/*
 * Lists the name and version of each configuration entry in a reset-device response. Every ED
 * container that has both an identifier tag and a version tag becomes an Entry, in the order
 * findAll returns them. Containers missing either tag are skipped without logging, so entries may
 * be empty.
 */
package com.ixrenor.android.sdk.reader.miura.tlv;

import com.ixrenor.tlv.BerTlv;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationMessage {

    public final BerTlv         tlv;
    public final List<Entry>    entries;
    public final byte[]         raw;

    public static class Entry {
        public final String name;
        public final String version;

        public Entry(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    public ConfigurationMessage(BerTlv aTlv, byte[] aRaw) {
        raw = aRaw;
        List<BerTlv> configs = aTlv.findAll(Tags._ED_CONFIG_INFO);
        List<Entry> tmp = new ArrayList<>();
        for (BerTlv config : configs) {
            BerTlv id       = config.find(Tags._DF0D_IDENTIFIER);
            BerTlv version  = config.find(Tags._DF7F_VERSION);
            if(id != null && version != null) {
                tmp.add(new Entry(id.getTextValue(), version.getTextValue()));
            }
        }
        tlv     = aTlv;
        entries = tmp;
    }

    /**
     * Requires an E1 root plus at least one ED container. A matching TLV can still yield no
     * entries if no container has both tags.
     */
    public static boolean isApplied(BerTlv aTlv) {
        return aTlv.isTag(Tags.TAG_E1_RESET_DEVICE) && aTlv.find(Tags._ED_CONFIG_INFO) != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Entry entry : entries) {
            sb.append("   ").append(entry.name).append(" = ").append(entry.version).append("\n");
        }
        return "ConfigurationMessage{" +
                ", entries=\n" + sb +
                '}';
    }
}
