/*
 * Encrypts strings with AES in CBC mode without cipher padding, and decrypts hex-encoded
 * ciphertext back to bytes. Each encrypt and decrypt call re-initialises the one Cipher built in
 * the constructor, so all calls on an instance share it. encrypt zero-fills the text to a 16-byte
 * boundary itself and returns raw bytes, which a caller must hex-encode with bytesToHex before
 * passing them to decrypt; decrypt parses them with hexToBytes and strips the trailing zero bytes
 * again.
 */
package com.torvito.sdk.core;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    private String iv = "malaysia12345678";
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    private String SecretKey = "SECRET_KEY_HERE!";

    public MCrypt() {
        ivspec = new IvParameterSpec(iv.getBytes());

        keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    static char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Masking with 0xF0 before the
     * unsigned shift keeps negative bytes in range, so (byte) -1 becomes "ff" and 0x0A becomes
     * "0a".
     */
    public static String bytesToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            hexChars[j * 2] = HEX_CHARS[(data[j] & 0xF0) >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[(data[j] & 0x0F)];
        }
        return new String(hexChars);
    }

    /**
     * Reads each pair of characters as one base-16 byte. Null or one-character input yields null,
     * and an odd last character is dropped, so "abc" gives the single byte 0xab. A non-hex pair
     * throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int j = 0; j < len; j++) {
                buffer[j] = (byte) Integer.parseInt(str.substring(j * 2, j * 2 + 2), 16);
            }
            return buffer;
        }
    }

    /**
     * NoPadding accepts only whole 16-byte blocks, so NUL characters are appended until the byte
     * length is a multiple of 16. A 20-byte text gets 12 and becomes 32 bytes, and a text of
     * exactly 16 bytes still gets a full extra 16.
     */
    private static String padString(String source) {
        int blockSize = 16;
        char c = 0;
        int paddingChars = source.getBytes().length % blockSize;
        int times = blockSize - paddingChars;
        for (int i = 0; i < times; i++) {
            source += c;
        }
        return source;
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            encrypted = cipher
                    .doFinal(padString(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }

        byte[] decrypted = null;

        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            // A NumberFormatException from bad hex is reported as a "[decrypt]" exception by the
            // catch below.
            decrypted = cipher.doFinal(hexToBytes(code));

            if (decrypted.length > 0) {
                // Count the trailing zero bytes and cut them off the end
                int trim = 0;
                for (int i = decrypted.length - 1; i >= 0; i--)
                    if (decrypted[i] == 0) trim++;
                    else break;

                // The trim cannot tell padString's zeros from data, so zero bytes that really
                // ended the original text are removed as well.
                if (trim > 0) {
                    byte[] newArray = new byte[decrypted.length - trim];
                    System.arraycopy(decrypted, 0, newArray, 0,
                            decrypted.length - trim);
                    return newArray;
                }
            }
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
        return decrypted;
    }

}
