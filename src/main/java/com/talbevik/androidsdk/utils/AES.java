/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, puts a fresh random 16-byte IV in front
 * of the ciphertext and Base64-encodes the whole; Decrypt splits that same layout apart. Because
 * the IV is random, encrypting the same text twice gives different output.
 */
package com.talbevik.androidsdk.utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//本地存储加解密: AES/CBC, 随机IV置于密文前, Base64输出; 密钥须为16字节
public class AES {
    public static String sKey = "ndPrefStoreKey16";

    public static String Encrypt(String src, String key) throws Exception {
        byte[] iv = new byte[16];
        // A new IV is drawn on each call.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(src.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String Decrypt(String src, String key) throws Exception {
        byte[] in = Base64.decode(src, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(in, 0, 16));
        // The bytes after the first 16 are the ciphertext; input that decodes to fewer than 16
        // bytes throws.
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }
}
