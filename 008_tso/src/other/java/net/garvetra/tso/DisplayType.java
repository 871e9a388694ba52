/*
 * Lists display types, each with a short resource id and a parent type, so that together they form
 * a fallback chain rooted at normal.
 */
package net.garvetra.tso;

/**
 * Enumeration of display types as applications see.
 */
public enum DisplayType {

    /**
     * Parents form a tree, so a lookup can climb it: wideHiRes leads to normalHiRes, then to
     * normal, whose parent is null.
     */
    normal("mdpi", null), wide("wmdpi", normal), vert("vmdpi", normal),
    normalHiRes("hdpi", normal), wideHiRes("whdpi", normalHiRes),
    normalLoRes("ldpi", normal), wideLoRes("wldpi", normalLoRes), vertLoRes("vldpi", vert);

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

    public static DisplayType getById(String id) {
        for (DisplayType dt : values()) {
            if (dt.getId().equalsIgnoreCase(id)) {
                return dt;
            }
        }
        // An unknown id ends the loop without a match, and so does null, because
        // equalsIgnoreCase(null) returns false; both throw.
        throw new IllegalArgumentException("No such display type: " + id);
    }
}
