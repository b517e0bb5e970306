// Stand-in for the PMD reader library's byte source: reads a model's bytes from a stream.
package alvorio.pmd.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamSource {
    private final InputStream in;

    public StreamSource(InputStream in) {
        this.in = in;
    }

    public void readFully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }
}
