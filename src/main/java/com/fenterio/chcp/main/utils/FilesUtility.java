/*
 * Recursive delete and on-demand folder creation, each doing nothing when the target is already as
 * wanted.
 */
package com.fenterio.chcp.main.utils;

import java.io.File;

/**
 * Utility methods for files and folders.
 */
public class FilesUtility {

    /**
     * Delete a file, or a folder with everything it holds. Nothing happens when it is missing.
     *
     * @param fileOrDirectory file or folder to delete
     */
    public static void delete(final File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }

        // listFiles returns null for a plain file, so the loop only runs for folders; children are
        // deleted first because a folder must be empty before its own delete can succeed.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Create the folder and its parents when missing.
     *
     * @param directory folder to create
     */
    public static void ensureDirectoryExists(final File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }
}
