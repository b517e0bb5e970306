/*
 * Converts bytes to lower-case hex and back; decode rejects odd lengths and non-hex characters
 * with CipherException.
 */
package info.alvorio.mms.crypt;

/**
 * Text form of encrypted entry names: lower-case hex, two digits per byte, so the names stay
 * safe in zip entries and on any file system.
 */
public class StringCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops the sign extension: byte -1 gives 15 for both halves,
            // so it encodes as ff.
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    public static byte[] decode(String text) throws CipherException {
        if (text.length() % 2 != 0) {
            throw new CipherException("odd length");
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit also accepts upper-case letters, so AB decodes to the same byte as
            // ab.
            int hi = Character.digit(text.charAt(i * 2), 16);
            int lo = Character.digit(text.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new CipherException("not a hex digit");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
