/*
 * Encrypts a string with AES under a key derived from the seed field and returns the ciphertext as
 * uppercase hex. encrypt feeds the seed bytes to deriveKey, which seeds a SHA1PRNG SecureRandom
 * and lets a KeyGenerator draw a 256-bit key from it; aesEncrypt applies that key and toHex
 * formats the result. Any failure yields an empty string rather than an exception.
 */
package com.fentedex.netmaster.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String seed = "SEED_PLACEHOLDER";

    public static String encrypt(String input) {
        String encrypt = "";
        try {
            // A null input throws inside the try and also ends in the empty result; getBytes uses
            // the platform default charset for both seed and input.
            encrypt = toHex(aesEncrypt(deriveKey(seed.getBytes()), input.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;
    }

    @SuppressLint("TrulyRandom")
    private static byte[] deriveKey(byte[] seed) throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr;
        // The "Crypto" provider exists only from API 17 to 23.
        if (Build.VERSION.SDK_INT > 16 && Build.VERSION.SDK_INT < 24){
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        // The seed is set before the KeyGenerator draws from sr, and getEncoded then returns the
        // 32 bytes of the 256-bit key.
        sr.setSeed(seed);
        kgen.init(256, sr);
        SecretKey skey = (SecretKey) kgen.generateKey();
        return skey.getEncoded();
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] clearText) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        // With only "AES" given, mode and padding are the provider's defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clearText);
    }

    /**
     * Writes two characters per byte, high nibble first; null and an empty array both give an
     * empty string.
     */
    public static String toHex(byte[] buf) {
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; ++i) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHexByte(StringBuffer sb, byte b) {
        // Masking with 0xf after the shift drops sign extension: byte -1 (0xFF) gives indexes 15
        // and 15, so "FF", and 0x3A gives "3A".
        sb.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
    }
}
