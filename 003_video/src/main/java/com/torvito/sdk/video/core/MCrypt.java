/*
 * Encrypts and decrypts text with AES in CBC mode and no cipher padding. encrypt pads the text
 * with NUL characters to a multiple of 16 bytes and returns raw ciphertext, while decrypt takes a
 * hex string, decrypts it and strips the trailing zero bytes; bytesToHex bridges the two. One
 * Cipher per instance is re-initialized on every call, so an instance is not for concurrent use.
 */
package com.torvito.sdk.video.core;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {

    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    private String SecretKey = "YOUR_AES_KEY_16B";//16
    private String iv = "malaysia12345678";//16 bytes IV

    public MCrypt() {
        // Key and IV bytes come from the string fields in the platform default charset; AES needs
        // 16, 24 or 32 key bytes and a 16-byte IV. If getInstance fails, cipher stays null and
        // encrypt and decrypt throw their wrapped exception.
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
     * Two lowercase digits per byte, high nibble first; the mask before shifting drops sign
     * extension, so byte -1 gives "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_CHARS[(bytes[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_CHARS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Returns null for null or one-character input; an odd trailing digit is dropped, so "0af"
     * gives the single byte 0x0a, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    /**
     * Appends NUL characters up to the next multiple of 16 bytes, always at least one: 5 bytes get
     * 11 more, 16 bytes get a full 16 more. NoPadding needs this exact length.
     */
    private static String padString(String source) {
        char paddingChar = 0;
        int size = 16;
        int x = source.getBytes().length % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++) {
            source += paddingChar;
        }

        return source;
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted = null;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            encrypted = cipher.doFinal(padString(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception {
        byte[] decrypted = null;
        byte[] tmp = null;

        if (code == null || code.length() == 0)
            throw new Exception("Empty string");

        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            // The hex must decode to a multiple of 16 bytes, or NoPadding makes doFinal throw,
            // reported as "[decrypt] ...".
            decrypted = cipher.doFinal(hexToBytes(code));

            if (decrypted != null && decrypted.length > 0) {
                // Check for padding
                int zeroBytes = 0;
                // Strips every trailing zero byte to undo padString, so zero bytes that ended the
                // original text are removed too.
                for (int i = decrypted.length - 1; i >= 0; i--) {
                    if (decrypted[i] == 0) {
                        zeroBytes++;
                    } else {
                        break;
                    }
                }

                if (zeroBytes > 0) {
                    tmp = new byte[decrypted.length - zeroBytes];
                    System.arraycopy(decrypted, 0, tmp, 0, decrypted.length - zeroBytes);
                    decrypted = tmp;
                }
            }

        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return decrypted;
    }
}
