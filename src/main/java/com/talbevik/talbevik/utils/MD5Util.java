/*
 * Computes MD5 digests of a file or a byte array and writes them as lowercase hex. Each call gets
 * a fresh MessageDigest from newDigest, so calls share no state, and both paths end in toHex.
 */
package com.talbevik.talbevik.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this should not happen in practice.
            throw new IllegalStateException(e);
        }
    }

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest = newDigest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks, so a large file is never loaded whole; the stream is closed in
            // finally even if a read throws.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    public static String getMD5String(byte[] bytes) {
        return toHex(newDigest().digest(bytes));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a negative byte such as -1 into 255, which prints as ff, and %02x
            // pads 10 to 0a, so each byte gives exactly two characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
