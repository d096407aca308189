/*
 * Resolves the launcher's lib, logic, res and stamp folders under the app's files directory, which
 * init must set before any folder is used, and supplies stream, hash, copy and delete helpers. The
 * stream helpers take ownership of what they are given: digest, copy and copyStream close their
 * input, and copyStream also closes the file it writes. verifyFile builds on digest to tell
 * missing, matching and differing files apart.
 */
package com.elvorix.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;

/** The launcher's folders under the app's files dir, and the file helpers the launcher uses. */
public final class FileUtil {
    private static File filesDir;
    private static String archName = "";

    public static void init(Context context) {
        // Until this runs, the folder getters return paths relative to the working directory,
        // because a File with a null parent uses only its name.
        filesDir = context.getFilesDir();
    }

    public static File getNativeLibDir() {
        return new File(filesDir, "lib");
    }

    public static File getLogicDir() {
        return new File(filesDir, "logic");
    }

    public static File getResourceDir() {
        return new File(filesDir, "res");
    }

    public static File getStampDir() {
        return new File(filesDir, "stamp");
    }

    public static String getArchName() {
        return archName;
    }

    public static void setArchName(String name) {
        archName = name;
    }

    /** Hex MD5 of the file's bytes, or null when it can not be read. */
    public static String digest(File file) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // comes back as null.
            return digest(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    static String digest(InputStream in) throws IOException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Each byte becomes two lower-case hex digits, negative bytes included (-1 gives
                // "ff"), so the result is always 32 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5; the checked exception is rethrown as an
            // IOException to fit the method's signature.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /** 0 when the file exists and its MD5 matches the hash, 1 when it is missing, 2 when it differs. */
    public static int verifyFile(File file, String hash) {
        if (!file.isFile()) {
            return 1;
        }
        String fileHash = digest(file);
        // The comparison ignores case, so an upper-case hash still matches; a null hash or an
        // unreadable file gives 2.
        return fileHash != null && fileHash.equalsIgnoreCase(hash) ? 0 : 2;
    }

    public static void readFile(File file, Writer writer) throws IOException {
        // FileReader decodes with the platform's default charset, while writeFile always writes
        // UTF-8. copy closes the reader but leaves the writer open.
        copy(new FileReader(file), writer);
    }

    public static void writeFile(String text, File file) throws IOException {
        // Parent folders are created first, so a file can be written into a folder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static InputStream openAsset(Context context, String name) throws IOException {
        return context.getAssets().open(name);
    }

    public static void readAsset(Context context, String name, Writer writer) throws IOException {
        copy(new InputStreamReader(openAsset(context, name), "UTF-8"), writer);
    }

    /** Copies the asset when force is set or the target is missing. */
    public static void copyAsset(Context context, String name, File target, boolean force) throws IOException {
        if (!force && target.exists()) {
            return;
        }
        copyStream(openAsset(context, name), target);
    }

    static void copyStream(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try {
            // If the output file can not be opened, the outer finally still closes the input.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Deletes a file or a folder with all it holds; a missing one is not an error. */
    public static void deleteRecursively(File file) throws IOException {
        // Children are deleted first because a folder can only be removed once it is empty;
        // listFiles returns null for a plain or missing file, which skips this loop.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // exists skips a missing file, and the first delete that fails throws, leaving the entries
        // not yet reached in place.
        if (file.exists() && !file.delete()) {
            throw new IOException("can not delete " + file.getAbsolutePath());
        }
    }

    static void copy(Reader reader, Writer writer) throws IOException {
        try {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                writer.write(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
    }
}
