/*
 * Encrypts and decrypts strings with AES. toKey wraps raw bytes as an AES key. encrypt
 * UTF-8-encodes the text, encrypts it with AES/ECB/PKCS5Padding and Base64-encodes the result, and
 * decrypt reverses those steps in the opposite order. test builds three keys from slices of
 * Contents.URL_HTTP and round-trips a sample string with each.
 */
package com.talbevik.util;

import com.talbevik.pay.alipay.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VPcipher {

    /**
     * 密钥算法
     */
    private static final String KEY_ALGORITHM = "AES";

    /**
     * 默认的加密算法
     */
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";


    public static Key toKey(byte[] key) {

        // SecretKeySpec does not check the length; a key that is not 16, 24 or 32 bytes only fails
        // later, when Cipher.init throws.
        Key secretKey = new SecretKeySpec(key, KEY_ALGORITHM);
        return secretKey;
    }

    public static String encrypt(String data, Key key) throws Exception {
        byte[] inputData = data.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 padding always adds 1 to 16 bytes, so a 6-byte input such as "pa_sid" becomes one
        // 16-byte block before Base64.
        return Base64.encode(cipher.doFinal(inputData));
    }

    public static String decrypt(String data, Key key) throws Exception {
        byte[] inputData = Base64.decode(data);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A wrong key or altered input throws from doFinal instead of returning text.
        return new String(cipher.doFinal(inputData), "UTF-8");
    }

    public static void test() {


        try {
            // Keys come from the first 24 characters, the last 24, and the first 12 plus the last
            // 12; each decrypt result is discarded.
            Key k = toKey(Contents.URL_HTTP.substring(0, 24).getBytes("UTF-8"));

            String temp = encrypt("pa_sid", k);
            decrypt(temp, k);

            k = toKey(Contents.URL_HTTP.substring(Contents.URL_HTTP.length() - 24).getBytes("UTF-8"));

            temp = encrypt("pa_sellerid", k);
            decrypt(temp, k);

            k = toKey((Contents.URL_HTTP.substring(0, 12) + Contents.URL_HTTP.substring(Contents.URL_HTTP.length() - 12)).getBytes("UTF-8"));

            temp = encrypt("pa_rsa_private", k);
            decrypt(temp, k);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
