/*
 * Immutable pair, set once in the constructor, of a content file's relative path and the hash its
 * downloaded bytes are checked against.
 */
package com.fenterio.chcp.main.model;

/**
 * One file of the web content, as the content manifest lists it.
 */
public class ManifestFile {

    /**
     * Path of the file, relative to the content folder (for example, js/app.js).
     */
    public final String name;

    /**
     * MD5 hash of the file.
     */
    public final String hash;

    public ManifestFile(final String name, final String hash) {
        this.name = name;
        this.hash = hash;
    }
}
