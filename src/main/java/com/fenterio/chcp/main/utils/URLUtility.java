/*
 * Joins a base URL and a relative path into one URL.
 */
package com.fenterio.chcp.main.utils;

/**
 * Utility methods for URLs.
 */
public class URLUtility {

    /**
     * Full URL of a file: the content folder's URL and the file's relative path, joined by exactly one slash.
     *
     * @param baseUrl      URL of the content folder
     * @param relativePath path of the file, relative to that folder
     * @return full URL of the file
     */
    public static String construct(final String baseUrl, final String relativePath) {
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String path = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;

        return base + "/" + path;
    }
}
