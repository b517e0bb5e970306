/*
 * Reads a zip file whose entry names and contents may be encrypted with a password. In password
 * mode the constructor picks a StringCipher, decrypts every name and maps each entry by its stored
 * name; getEntry encrypts the requested name to reach that key, and reads are unpacked through
 * PackStreams. Without a password names are keyed in lower case and reads are only length-capped.
 * A non-null cipher field is what selects password mode in the overridden methods.
 */
package info.alvorio.mms.crypt;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.zip.ZipException;

public class CryptArchive
    extends ZipFile {

    private static Logger logger = Logger.getLogger(CryptArchive.class.getName());

    private final HashMap<String, ZipArchiveEntry> entries = new HashMap();
    StringCipher cipher;
    private String password;
    private File file;

    public CryptArchive(File f, String characterEncoding, String password)
        throws IOException {
        super(f, characterEncoding);
        this.password = password;
        this.file = f;
        Enumeration<ZipArchiveEntry> entries;
        if (password != null) {
            entries = super.getEntries();
            try {
                // Probe the MD5-derived key on the first entry; fall back to the default digest
                this.cipher = new StringCipher(password, "MD5");
                ZipArchiveEntry entry;
                // An archive with no entries skips the probe and keeps the MD5 cipher.
                if (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    this.cipher.decrypt(entry.getName());
                }
            } catch (Exception e) {
                // Any failure of the probe, DecryptException included, switches to the SHA-256
                // default.
                this.cipher = new StringCipher(password);
            }
            // entries are kept under their stored names and carry the decrypted names
            for (entries = super.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry entry = entries.nextElement();
                try {
                    this.entries.put(entry.getName(), new PlainEntry(entry, this.cipher.decrypt(entry.getName())));
                } catch (DecryptException e) {
                    // The file is closed before throwing so a failed constructor leaves nothing
                    // open; one undecryptable name rejects the whole archive.
                    close();
                    throw (ZipException) new ZipException("Can't decrypt the entry names").initCause(e);
                }
            }
        } else {
            for (entries = super.getEntries(); entries.hasMoreElements();) {
                ZipArchiveEntry entry = entries.nextElement();
                // Lowercasing here pairs with the lowercased lookup in getEntry, making
                // plain-archive names case-insensitive.
                this.entries.put(entry.getName().toLowerCase(), entry);
            }
        }
    }

    @Override
    public Enumeration<ZipArchiveEntry> getEntries() {
        if (this.cipher != null) {
            return Collections.enumeration(this.entries.values());
        }
        return super.getEntries();
    }

    @Override
    public ZipArchiveEntry getEntry(String name) {
        if (this.cipher != null) {
            synchronized (this.cipher) {
                // Finds the entry by ciphertext, which matches a stored name because StringCipher
                // uses a fixed IV, so the same name and key give the same encrypted text.
                return this.entries.get(this.cipher.encrypt(name));
            }
        }
        return this.entries.get(name.toLowerCase());
    }

    @Override
    public InputStream getInputStream(ZipArchiveEntry entry)
        throws IOException {
        // In password mode the entry must be a PlainEntry from getEntries or getEntry, since the
        // cast recovers the stored entry whose raw bytes PackStreams unpacks.
        return this.password == null ? new LimitedInputStream(super.getInputStream(entry),
            (int) entry.getSize())
                : PackStreams.open(super.getInputStream(((PlainEntry) entry).stored), this.password);
    }

    /** An entry under its decrypted name, read through the stored one. */
    static class PlainEntry extends ZipArchiveEntry {
        final ZipArchiveEntry stored;

        PlainEntry(ZipArchiveEntry stored, String name) throws ZipException {
            super(stored);
            setName(name);
            this.stored = stored;
        }
    }
}
