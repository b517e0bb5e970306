/*
 * Opens a packed entry: checks a five-byte magic header, reads the uncompressed length, then
 * decrypts the rest with the password, gunzips it and caps the result at that length.
 */
package info.alvorio.mms.crypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class PackStreams {
    public static byte[] magic;
    private final static Logger logger = Logger.getLogger(PackStreams.class.getName());

    static {
        try {
            magic = "MMS01".getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PackStreams.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static InputStream open(InputStream in, String password) throws IOException {
        for (int i = 0; i < magic.length; i++) {
            // The stream must start with exactly these bytes, in order; a mismatch or early end
            // fails before anything is decrypted.
            if (in.read() != magic[i]) {
                throw new IOException("magic error");
            }
        }
        DataInputStream din = new DataInputStream(in);
        // Read as an 8-byte big-endian long, then cast to int for the cap.
        long sz = din.readLong();
        // Always uses the default SHA-256 key, whatever digest CryptArchive settled on for names.
        StringCipher cipher = new StringCipher(password);
        in = new GZIPInputStream(cipher.decryptStream(in));
        return new LimitedInputStream(in, (int) sz);
    }
}
