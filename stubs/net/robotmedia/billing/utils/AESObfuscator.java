// Stand-in for AndroidBillingLibrary (net.robotmedia.billing.utils) AESObfuscator: AES with a key made from the
// salt and password and a fixed IV, so the same value always gives the same text (callers look rows up by it).
package net.robotmedia.billing.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private static final String UTF8 = "UTF-8";
    private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};
    private static final String header = "net.robotmedia.billing.utils.AESObfuscator-1|";

    private Cipher mEncryptor;
    private Cipher mDecryptor;

    public AESObfuscator(byte[] salt, String password) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1024, 256);
            SecretKey tmp = factory.generateSecret(keySpec);
            SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            return Base64.encodeToString(mEncryptor.doFinal((header + original).getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            String result = new String(mDecryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), UTF8);
            if (!result.startsWith(header)) {
                throw new ValidationException("Header not found (invalid data or key)" + ":" + obfuscated);
            }
            return result.substring(header.length());
        } catch (ValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationException(e.getMessage() + ":" + obfuscated);
        }
    }

    public static class ValidationException extends Exception {
        public ValidationException(String s) {
            super(s);
        }

        private static final long serialVersionUID = 1L;
    }
}
