package info.alvorio.mms.crypt;

import d.a.a.a.a.a.ad;
import d.a.a.a.a.a.t;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;

public class CryptArchive
    extends ad {

    private static Logger logger = Logger.getLogger(CryptArchive.class.getName());

    private final HashMap<String, t> entries = new HashMap();
    StringCipher cipher;
    private String password;
    private File file;

    public CryptArchive(File f, String characterEncoding, String password)
        throws IOException {
        super(f, characterEncoding);
        this.password = password;
        this.file = f;
        Enumeration entries;
        if (password != null) {
            entries = b();
            try {
                // Probe the MD5-derived key on the first entry; fall back to the default digest
                this.cipher = new StringCipher(password, "MD5");
                t entry;
                if (entries.hasMoreElements()) {
                    entry = (t) entries.nextElement();
                    String name = this.cipher.decrypt(entry.getName());
                }
            } catch (Exception e) {
                this.cipher = new StringCipher(password);
            }
        } else {
            for (entries = b(); entries.hasMoreElements();) {
                t entry = (t) entries.nextElement();
                this.entries.put(entry.getName().toLowerCase(), entry);
            }
        }
    }

    public t a(String name) {
        if (this.cipher != null) {
            synchronized (this.cipher) {
                return super.a(this.cipher.encrypt(name));
            }
        }
        return (t) this.entries.get(name.toLowerCase());
    }

    public InputStream a(t entry)
        throws IOException {
        return this.password == null ? new LimitedInputStream(super.a(entry),
            (int) entry.getSize())
                : PackStreams.open(super.a(entry), this.password);
    }
}
