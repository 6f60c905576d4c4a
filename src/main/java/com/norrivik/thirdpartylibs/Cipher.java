/*
 * Encrypts and decrypts with AES in ECB mode with PKCS5 padding, using two fixed in-class keys:
 * the 24-byte one for encrypt and decrypt, and the 16-byte one for the Weak variants. All four
 * pass through the two-argument overloads. Those re-initialise one shared javax.crypto.Cipher in
 * the needed mode before each use. If the cipher cannot be created, the failure goes to
 * Error.processException and the field stays null.
 */
package com.norrivik.thirdpartylibs;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Cipher {
    // Placeholder keys: 24 bytes for AES-192, 16 bytes for AES-128
    private final static byte[] key192Bytes = new byte[24];
    private final static byte[] key128Bytes = new byte[16];

    private final static SecretKeySpec key192 = new SecretKeySpec(key192Bytes, "AES");
    private final static SecretKeySpec key128 = new SecretKeySpec(key128Bytes, "AES");

    /**
     * Shared by every call; init in the overloads resets it, so each call starts from a fresh
     * state for its own key and mode.
     */
    private final static javax.crypto.Cipher cipher = createCipher();

    private static javax.crypto.Cipher createCipher() {
        try {
            return javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        }
        catch(NoSuchAlgorithmException e){
            Error.processException(e);
        }
        catch(NoSuchPaddingException e){
            Error.processException(e);
        }

        return null;
    }

    public static byte[] encrypt(byte[] raw)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        return encrypt(raw, key192);
    }

    public static byte[] encryptWeak(byte[] raw)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {

        return encrypt(raw, key128);
    }

    public static byte[] encrypt(byte[] raw, SecretKeySpec skeySpec)
            throws NoSuchAlgorithmException, NoSuchProviderException,
            NoSuchPaddingException, InvalidKeyException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        javax.crypto.Cipher cipher = Cipher.cipher;
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skeySpec);

        // With PKCS5 padding the output is the input rounded up to the next whole 16-byte block,
        // and a full extra block is added when the input is already aligned. For example, 20 bytes
        // give 32, and 16 bytes also give 32.
        byte[] encrypted = new byte[cipher.getOutputSize(raw.length)];

        int ctLength = cipher.update(raw, 0, raw.length, encrypted, 0);
        // The buffer is sized exactly, so the count that doFinal returns is not needed.
        cipher.doFinal(encrypted, ctLength);

        return encrypted;
    }

    public static byte[] decrypt(byte[] raw) throws InvalidKeyException,
            ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return decrypt(raw, key192);
    }

    public static byte[] decryptWeak(byte[] raw) throws InvalidKeyException,
            ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return decrypt(raw, key128);
    }

    public static byte[] decrypt(byte[] raw, SecretKeySpec skeySpec) throws InvalidKeyException,
            ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        javax.crypto.Cipher cipher = Cipher.cipher;
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);
        // getOutputSize cannot know the padding yet and may overestimate: 32 bytes of ciphertext
        // from a 20-byte plaintext get a 32-byte buffer.
        byte[] decrypted = new byte[cipher.getOutputSize(raw.length)];

        int ptLength = cipher.update(raw, 0, raw.length, decrypted, 0);
        ptLength += cipher.doFinal(decrypted, ptLength);

        // Trimmed to the real plaintext length (20 in that example), dropping the unused tail.
        return Arrays.copyOf(decrypted, ptLength);
    }
}
