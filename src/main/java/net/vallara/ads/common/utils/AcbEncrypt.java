/*
 * Turns base64-encoded, AES-encrypted data back into plain bytes or text, and separately inflates
 * zlib-compressed bytes. The two decode methods strip base64 first and then decrypt with the
 * built-in key. decrypt and decryptStream take a caller key string instead, and both key paths
 * pass through rearrangeToBytes. Checked cipher and stream failures are printed and turned into a
 * null result rather than thrown, so callers must check for null. unzip stands apart from the
 * cipher steps.
 */
package net.vallara.ads.common.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * <pre>
 *  Description: This class is used for decrypt and unzip the resource file..
 * </pre>
 */

public class AcbEncrypt {

    private static byte[] getKey() {
        return rearrangeToBytes("KEY_PLACEHOLDER_");
    }

    /**
     * Swaps the first two four-character groups and also the last two, so "abcdefghijklmnop"
     * becomes "efghabcdmnopijkl". The source needs at least 16 characters, and any after the
     * sixteenth are dropped. Sixteen ASCII characters give the 16 bytes of an AES-128 key.
     */
    private static byte[] rearrangeToBytes(String source) {
        StringBuilder sb = new StringBuilder();
        sb.append(source.subSequence(4, 8)).append(source.subSequence(0, 4)).append(source.subSequence(12, 16)).append(source.subSequence(8, 12));
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the cipher rejects the key or the data. Examples are input whose length is
     * not a multiple of the 16-byte block, or whose padding does not check out after decryption.
     */
    private static byte[] decryptWithDefaultKey(byte[] encryptData) {
        try {
            byte[] rawKey = getKey();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(encryptData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypt base64 encrypted string into normal string
     *
     * @param base64EncodedStr base64 encoded which is encrypted with aes method
     * @return normal string
     */
    public static String decode(String base64EncodedStr) {
        // Flag 0 is Base64.DEFAULT, the standard alphabet with padding. The decrypted bytes are
        // then read with the platform default charset.
        byte[] data = Base64.decode(base64EncodedStr, 0);
        return new String(decryptWithDefaultKey(data));
    }

    /**
     * Decrypt base64 encoded bytes into normal bytes
     *
     * @param base64EncodedBytes base64 encoded which is encrypted with aes method
     * @return normal bytes
     */
    public static byte[] decode(byte[] base64EncodedBytes) {
        // A null input returns null here, and a null result also comes back when decryption fails.
        if (null == base64EncodedBytes) {
            return null;
        }
        byte[] result = Base64.decode(base64EncodedBytes, 0);
        result = decryptWithDefaultKey(result);
        return result;
    }

    /**
     * Decrypt the input data with a specified key.
     *
     * @return decryptData
     */
    public static byte[] decrypt(String key, byte[] encryptData) {
        byte[] decryptData = null;
        try {
            // The caller's key string is rearranged the same way as the built-in key, so it too
            // needs at least 16 characters.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(rearrangeToBytes(key), "AES"));
            decryptData = cipher.doFinal(encryptData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptData;
    }

    /**
     * Decrypt the data from the specified input stream with a specified key.
     *
     * @return decryptData
     */
    public static byte[] decryptStream(String key, InputStream is) {
        if (null == is) {
            return null;
        }
        // Reads the whole stream into memory in 1024-byte chunks. A read error ends the loop, and
        // whatever was read so far is still decrypted. The stream is left open for the caller to
        // close.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] dataBuffer = new byte[1024];
        int length = -1;
        do {
            try {
                length = is.read(dataBuffer);
                if (length > 0) {
                    baos.write(dataBuffer, 0, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                length = -1;
            }
        } while (length > 0);

        return decrypt(key, baos.toByteArray());
    }

    /**
     * Unzip the input data
     *
     * @param data zip data
     * @return the unzipped bytes, or null if unzip failed
     */
    public static byte[] unzip(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        InflaterInputStream inflaterInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayInputStream = new ByteArrayInputStream(data);
            // Its own inflater, which close ends.
            inflaterInputStream = new InflaterInputStream(byteArrayInputStream);
            byte[] dataBuffer = new byte[2048];
            int length = -1;
            // The loop stops on the first read that returns no bytes. Corrupt input throws an
            // IOException, which makes the method return null.
            do {
                length = inflaterInputStream.read(dataBuffer, 0, 2048);
                if (length > 0) {
                    byteArrayOutputStream.write(dataBuffer, 0, length);
                }
            } while (length > 0);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }

                if (inflaterInputStream != null) {
                    inflaterInputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }
}
