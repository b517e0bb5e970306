/*
 * Wraps a stream so that at most remaining bytes can be read, counting down as reads succeed and
 * reporting end of stream once the count reaches zero.
 */
package info.alvorio.mms.crypt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
    int remaining;

    public LimitedInputStream(InputStream in, int remaining) {
        super(in);
        this.remaining = remaining;
    }

    /**
     * Reports the bytes left under the cap, not what the wrapped stream can deliver without
     * blocking.
     */
    public int available() {
        return this.remaining;
    }

    public void close() throws IOException {
        super.close();
    }

    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        int v;
        if (this.remaining == 0) {
            v = -1;
        } else {
            v = super.read();
            if (v >= 0) {
                this.remaining -= 1;
            }
        }
        return v;
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Clamps len to the bytes left and keeps reading until it is filled, so one call may span
     * several reads; with remaining 10 and len 64, reads of 6 then 4 return 10 and the next call
     * returns -1.
     */
    public int read(byte[] buf, int offset, int len) throws IOException {
        int n = 0;
        if (this.remaining == 0) {
            n = -1;
        } else {
            if (len > this.remaining) {
                len = this.remaining;
            }
            while ((this.remaining > 0) && (n != len)) {
                int v = super.read(buf, offset + n, len - n);
                if (v < 0) {
                    // End of the wrapped stream returns -1 only if nothing was read in this call;
                    // otherwise the partial count is returned.
                    if (n == 0) {
                        n = -1;
                    }
                    break;
                }
                n += v;
                this.remaining -= v;
            }
        }
        return n;
    }

    public synchronized void reset() throws IOException {
        super.reset();
    }

    /**
     * Skips through single-byte reads so the cap holds, returning the count actually skipped,
     * which is smaller at the cap or end of stream.
     */
    public long skip(long n) throws IOException {
        long bytes;
        for (bytes = 0L; bytes < n; bytes += 1L) {
            if (read() < 0) {
                break;
            }
        }
        return bytes;
    }
}
