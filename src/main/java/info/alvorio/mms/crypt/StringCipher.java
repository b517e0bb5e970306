/*
 * Turns a passphrase into an AES key by hashing it with a fixed suffix, then encrypts and decrypts
 * strings and streams in CBC mode with a fixed IV. String encryption prepends a header and encodes
 * the bytes with StringCodec; decryption reverses this and rejects output without the header,
 * which is how a wrong key shows up. Both ciphers are built once in the constructor and reused, so
 * the string methods are synchronized, and doFinal returns each cipher to its initial state for
 * the next call.
 */
package info.alvorio.mms.crypt;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {

    /**
     * The fixed IV makes string encryption deterministic, which CryptArchive needs to look entries
     * up by encrypted name.
     */
    private static final byte[] iv = new byte[]{
        0x10, 0x4A, 0x47, -80, 0x20, 0x65, -47, 0x48, 0x75, -14, 0, -29, 0x46, 0x41, -12, 0x4A
    };
    // 20-byte salt
    public static byte[] salt = new byte[]{
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    /**
     * The digest sets the key length: SHA-256 gives 32 bytes for AES-256, MD5 gives 16 bytes for
     * AES-128.
     */
    private String digestAlgorithm = "SHA-256";
    private Cipher encryptCipher, decryptCipher;

    public StringCipher(String passPhrase) {
        try {
            PBEKeySpec pbeks = new PBEKeySpec(passPhrase.toCharArray(), salt, 1024, 256);
            SecretKey secretKey = deriveKey(passPhrase);
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    /**
     * Same as the one-argument constructor but with a caller-chosen digest; the field is set first
     * because deriveKey reads it.
     */
    public StringCipher(String passPhrase, String digestAlgorithm) {
        try {
            this.digestAlgorithm = digestAlgorithm;
            PBEKeySpec pbeks = new PBEKeySpec(passPhrase.toCharArray(), salt, 1024, 256);
            SecretKey secretKey = deriveKey(passPhrase);
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");

            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    private SecretKeySpec deriveKey(String passphrase) {
        try {
            // The suffix is appended and the result hashed as UTF-8 bytes, so changing either
            // changes every key.
            passphrase = passphrase + "\u3042xccv9zu0z9";
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            md.update(passphrase.getBytes("UTF-8"));
            byte[] bKey = md.digest();
            return new SecretKeySpec(bKey, "AES");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts as the caller reads; padding is checked when the wrapped stream ends.
     */
    public InputStream decryptStream(InputStream in) {
        return new CipherInputStream(in, this.decryptCipher);
    }

    /**
     * Null passes through as null; a 5-character name becomes 20 header-plus-text bytes, padded to
     * 32 bytes of ciphertext before encoding.
     */
    public synchronized String encrypt(String plainText) {
        try {
            if (plainText == null) {
                return null;
            } else {
                byte[] encrypted = encryptCipher.doFinal(("MMSObfuscator1|" + plainText).getBytes("UTF-8"));
                return StringCodec.encode(encrypted);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (BadPaddingException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public synchronized String decrypt(String codedText) throws DecryptException {
        try {
            if (codedText == null) {
                return null;
            } else {
                byte[] encrypted = StringCodec.decode(codedText);
                byte[] decrypted = decryptCipher.doFinal(encrypted);
                String unencrypted = new String(decrypted, "UTF-8");
                int idx = unencrypted.indexOf("MMSObfuscator1|");
                // Padding can pass by chance under a wrong key, so the header must start the
                // output or the call fails.
                if (idx != 0) {
                    throw new DecryptException(this,
                        "Header not found (invalid data or key):" + codedText);
                }
                idx = "MMSObfuscator1|".length();
                // Strips the 15-character header, leaving exactly the text given to encrypt.
                unencrypted = unencrypted.substring(idx, unencrypted.length());
                return unencrypted;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid environment", e);
        } catch (CipherException e) {
            throw new DecryptException(this, e.getMessage() + ":" + codedText);
        } catch (IllegalBlockSizeException e) {
            throw new DecryptException(this, e.getMessage() + ":" + codedText);
        } catch (BadPaddingException e) {
            throw new DecryptException(this, e.getMessage() + ":" + codedText);
        }
    }
}
