/*
 * Joins path parts with the platform separator.
 */
package com.fenterio.chcp.main.utils;

import java.io.File;

/**
 * Builds local file paths.
 */
public class Paths {

    /**
     * @param parts parts of the path
     * @return the parts joined with the file separator
     */
    public static String get(final String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // The separator goes only between parts, and an empty first part leaves the builder
            // empty, so get("", "b") gives just b.
            if (builder.length() > 0) {
                builder.append(File.separator);
            }
            builder.append(part);
        }

        return builder.toString();
    }
}
