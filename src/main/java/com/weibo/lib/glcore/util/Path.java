package com.weibo.lib.glcore.util;

/**
 * The schemes an image path may carry: "drawable://12345", "file:///android_asset/a.png",
 * "assets://a.png", "file:///sdcard/a.png".
 */
public enum Path {
    DRAWABLE("drawable://"),
    ASSETS("file:///android_asset/"),
    ASSETS_SHORT("assets://"),
    FILE("file://"),
    /**
     * ofUri skips UNKNOWN and returns it only when no other scheme matches.
     */
    UNKNOWN("");

    private final String prefix;

    Path(String prefix) {
        this.prefix = prefix;
    }

    public String wrap(String path) {
        return prefix + path;
    }

    public String unwrap(String path) {
        // A path without this prefix comes back unchanged.
        return belongsTo(path) ? path.substring(prefix.length()) : path;
    }

    public boolean belongsTo(String path) {
        return path != null && path.startsWith(prefix);
    }

    /**
     * The scheme of a path (assets before plain files, since both start with "file://").
     */
    public static Path ofUri(String path) {
        for (Path type : values()) {
            if (type != UNKNOWN && type.belongsTo(path)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
