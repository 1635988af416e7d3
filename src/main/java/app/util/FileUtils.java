/*
 * File helpers for the app-specific external folder: locating a named subfolder, checking a file's
 * SHA-256 against an expected hex string, and deleting a file or a whole tree.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    public static String getStoragePath(Context context, String name) {
        // getExternalFilesDir creates the folder if needed but can return null when shared storage
        // is unavailable, which here would throw NullPointerException.
        return context.getExternalFilesDir(name).getPath();
    }

    public static boolean checkSha256(String hash, File file) {
        // A missing expected hash counts as a mismatch.
        if (hash == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            // Signum 1 reads the digest as positive, and %064x restores leading zeros a bare
            // toString would drop; equalsIgnoreCase also accepts uppercase hex.
            return String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(hash);
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file gives false, the same as a mismatch.
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion.
        // The children's delete results are ignored; only the final delete decides the return
        // value.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
