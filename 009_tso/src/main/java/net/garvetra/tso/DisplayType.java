/*
 * Lists screen layouts, each with a resource id and a parent, forming a tree rooted at normal;
 * lookups walk up this tree for fallbacks, so vertLoRes falls back to vert and then to normal.
 */
package net.garvetra.tso;

public enum DisplayType {
    normal("mdpi", null),
    normalHiRes("hdpi", normal),
    normalLoRes("ldpi", normal),
    normal8x5("hdpi8x5", normalLoRes),
    wide("wmdpi", normal),
    wideHiRes("whdpi", normalHiRes),
    wideLoRes("wldpi", normalLoRes),
    vert("vmdpi", normal),
    vertLoRes("vldpi", vert),
    vertLoResRpi("vldpi-rpi", vert)
    ;

    private String id;
    private DisplayType parent;

    DisplayType(String id, DisplayType parent) {
        this.id = id;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public DisplayType getParent() {
        return parent;
    }

    /**
     * Matches ids ignoring case, so "VLDPI" gives vertLoRes; an unknown id throws
     * IllegalArgumentException instead of returning null.
     */
    public static DisplayType getById(String id) {
        for (DisplayType dt : values()) {
            if (dt.getId().equalsIgnoreCase(id)) {
                return dt;
            }
        }
        throw new IllegalArgumentException("No such display type: " + id);
    }
}
