/*
 * Checked failure from StringCipher.decrypt that keeps the cipher instance which raised it.
 */
package info.alvorio.mms.crypt;

public class DecryptException extends Exception {
    final StringCipher cipher;

    public DecryptException(StringCipher cipher, String s) {
        super(s);
        this.cipher = cipher;
    }
}
