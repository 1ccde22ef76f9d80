/*
 * Feeds bytes into one MessageDigest across write calls and turns the final digest into lowercase
 * hex; an instance is meant to be used in order, all writes first and then calculateHash.
 */
package com.fenterio.chcp.main.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the MD5 sum of data that is written to it piece by piece.
 */
public class MD5 {

    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen; the
            // unchecked wrap spares callers a try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Add the first [length] bytes of [data] to the sum.
     *
     * @param data   bytes to add
     * @param length how many of them to add
     */
    public void write(final byte[] data, final int length) {
        digest.update(data, 0, length);
    }

    /**
     * @return the sum of all data written so far, as lowercase hex
     */
    public String calculateHash() {
        StringBuilder hex = new StringBuilder();
        // digest() also resets the digest, so a second call covers only data written after the
        // first; each byte becomes two hex digits, 0x0f giving 0f, so a hash is 32 characters.
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
