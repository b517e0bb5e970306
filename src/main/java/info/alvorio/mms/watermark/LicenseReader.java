/*
 * Checks the PMD signature, then searches the header's comment field for the productId= marker and
 * returns the word after it, wrapped in a License.
 */
package info.alvorio.mms.watermark;

import alvorio.pmd.io.StreamSource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads the licence watermark of a PMD model. The model's header is "Pmd", a 4-byte version, a
 * 20-byte name and a 256-byte comment (Shift_JIS, NUL-padded). The watermark is the text after
 * "productId=" in that comment, up to the next whitespace or NUL; a model without it has the
 * product id "". A file that is no PMD model gives an IOException.
 */
public class LicenseReader {

    private static final String KEY = "productId=";
    private final StreamSource source;

    public LicenseReader(StreamSource source) {
        this.source = source;
    }

    public License read() throws IOException {
        // 283 bytes: 3 for the signature, 4 for the version, 20 for the name and 256 for the
        // comment; readFully must fill all of them.
        byte[] header = new byte[3 + 4 + 20 + 256];
        source.readFully(header);
        if (header[0] != 'P' || header[1] != 'm' || header[2] != 'd') {
            throw new IOException("not a PMD model");
        }
        // The comment starts at offset 27, after the signature, version and name.
        String comment = text(header, 3 + 4 + 20, 256);
        int i = comment.indexOf(KEY);
        if (i < 0) {
            return new License("");
        }
        int start = i + KEY.length();
        int end = start;
        // Stops at whitespace or at the end of the text; NUL never appears here because text
        // already cut the comment at its first NUL. For example, productId=abc def gives abc.
        while (end < comment.length() && !Character.isWhitespace(comment.charAt(end))) {
            end++;
        }
        return new License(comment.substring(start, end));
    }

    private static String text(byte[] buf, int offset, int length) throws UnsupportedEncodingException {
        int end = offset;
        // Scans at most length bytes, so a comment with no NUL uses all 256.
        while (end < offset + length && buf[end] != 0) {
            end++;
        }
        return new String(buf, offset, end - offset, "Shift_JIS");
    }

    /** The watermark read from one model. */
    public static class License {
        private final String productId;

        License(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }
}
