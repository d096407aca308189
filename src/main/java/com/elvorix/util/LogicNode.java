/*
 * A plain record that LogicTable.parse fills and LogicTable.save writes back; the fields are
 * public and unchecked, and toString prints every field for logging.
 */
package com.elvorix.util;

/** One file of a logic table: type 1 is a native library, type 2 a resource. */
public final class LogicNode {
    public int type;
    public String path;
    public String hash;
    public long size;
    public int version;
    public String zipPath;
    public String zipHash;

    @Override
    public String toString() {
        return "LogicNode{type=" + type + ", path=" + path + ", hash=" + hash + ", size=" + size + ", version=" + version
                + ", zipPath=" + zipPath + ", zipHash=" + zipHash + "}";
    }
}
