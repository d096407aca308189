/*
 * Holds one version number and a list of LogicNode entries, read from JSON text or a stream and
 * written back to a file in the same shape. Each parse replaces the whole node list, and the
 * finders and collectNodes scan that list in order.
 */
package com.elvorix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A .lvl file table: {"version": N, "nodes": [{"type", "path", "hash", "size", "version", "zipPath",
 * "zipHash"}, ...]}.
 */
public final class LogicTable {
    private int version;
    private final List<LogicNode> nodes = new ArrayList<LogicNode>();

    /**
     * Reads the whole stream as UTF-8 text, then parses it; JSON errors come out as IOException,
     * so callers handle only one failure type.
     */
    public void load(InputStream in) throws IOException {
        StringWriter writer = new StringWriter();
        FileUtil.copy(new InputStreamReader(in, "UTF-8"), writer);
        try {
            parse(writer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // The nodes array is read first, so text without it throws before version or the old nodes
        // change.
        JSONArray array = json.getJSONArray("nodes");
        version = json.getInt("version");
        nodes.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            LogicNode node = new LogicNode();
            node.type = item.getInt("type");
            node.path = item.getString("path");
            node.hash = item.getString("hash");
            node.size = item.optLong("size");
            // A node without its own version takes the table's: with table version 7 and no node
            // version, node.version is 7. A missing size reads 0, and missing zip fields read as
            // empty strings.
            node.version = item.optInt("version", version);
            node.zipPath = item.optString("zipPath");
            node.zipHash = item.optString("zipHash");
            nodes.add(node);
        }
    }

    public void save(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (LogicNode node : nodes) {
                array.put(new JSONObject().put("type", node.type).put("path", node.path).put("hash", node.hash)
                        .put("size", node.size).put("version", node.version).put("zipPath", node.zipPath).put("zipHash", node.zipHash));
            }
            FileUtil.writeFile(new JSONObject().put("version", version).put("nodes", array).toString(), file);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public int getVersion() {
        return version;
    }

    /** Adds the nodes of the given type to the list; a null type adds every node. */
    public void collectNodes(Integer type, List list) {
        for (LogicNode node : nodes) {
            // type is an Integer and is unboxed for this comparison, which is why null must be
            // checked first; the list is appended to, not cleared.
            if (type == null || node.type == type) {
                list.add(node);
            }
        }
    }

    public LogicNode findByDigest(String digest) {
        for (LogicNode node : nodes) {
            // The match ignores case, so an upper-case hex digest finds a node stored in lower
            // case; the first match wins, and null means no node has that hash.
            if (node.hash.equalsIgnoreCase(digest)) {
                return node;
            }
        }
        return null;
    }

    public LogicNode findByPath(String path) {
        for (LogicNode node : nodes) {
            if (node.path.equals(path)) {
                return node;
            }
        }
        return null;
    }
}
