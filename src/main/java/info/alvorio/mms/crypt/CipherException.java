/*
 * Checked exception with an optional message; StringCipher.decrypt rethrows it as
 * DecryptException.
 */
package info.alvorio.mms.crypt;

public class CipherException extends Exception {
    public CipherException() {
    }

    public CipherException(String s) {
        super(s);
    }
}
