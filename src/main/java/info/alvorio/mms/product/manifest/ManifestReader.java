/*
 * Parses MMSManifest.xml in one forward pass with Android's pull parser. Each start tag is handled
 * on its own: manifest sets the version and serial number, product opens a new ProductNode that
 * later file tags attach to, and other tags are ignored. Parser and number errors, and a missing
 * default product, all leave as IOException.
 */
package info.alvorio.mms.product.manifest;

import android.util.Xml;

import info.alvorio.mms.model.FileEntry;
import info.alvorio.mms.model.Manifest;
import info.alvorio.mms.model.ProductNode;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads MMSManifest.xml:
 * <pre>
 * &lt;manifest version="1.0" serialNo="1"&gt;
 *   &lt;product language="default" name="..." developerName="..." description="..."&gt;
 *     &lt;file path="model/a.pmd" type="model" name="..." description="..."/&gt;
 *   &lt;/product&gt;
 *   &lt;product language="ja" ...&gt; (names of the same files in that language) &lt;/product&gt;
 * &lt;/manifest&gt;
 * </pre>
 * Types are model, motion, music and mmsconfig. A "default" product is required.
 */
public class ManifestReader {

    public static Manifest read(InputStream in) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Manifest manifest = new Manifest();
            // The most recent product element; file tags seen before any product are skipped
            // because this is still null.
            ProductNode product = null;
            // Only START_TAG events matter and end tags are not tracked, so a file after a closing
            // product tag still joins that product.
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("manifest".equals(tag)) {
                    manifest.setVersion(parser.getAttributeValue(null, "version"));
                    // A missing serialNo attribute gives null, which Integer.parseInt rejects with
                    // a NumberFormatException, reported below as a bad serialNo.
                    manifest.setSerialNo(Integer.parseInt(parser.getAttributeValue(null, "serialNo")));
                } else if ("product".equals(tag)) {
                    product = new ProductNode();
                    product.setLanguage(parser.getAttributeValue(null, "language"));
                    product.setName(parser.getAttributeValue(null, "name"));
                    product.setDeveloperName(parser.getAttributeValue(null, "developerName"));
                    product.setDescription(parser.getAttributeValue(null, "description"));
                    // Keyed by the language attribute; of two products with the same language,
                    // only the later one remains.
                    manifest.getProductMap().put(product.getLanguage(), product);
                } else if ("file".equals(tag) && product != null) {
                    FileEntry file = new FileEntry();
                    file.setPath(parser.getAttributeValue(null, "path"));
                    file.setType(parser.getAttributeValue(null, "type"));
                    file.setName(parser.getAttributeValue(null, "name"));
                    file.setDescription(parser.getAttributeValue(null, "description"));
                    product.getFileMap().put(file.getPath(), file);
                }
            }
            // Checked after the whole document is read, so the default product may appear in any
            // position.
            if (manifest.getProductMap().get("default") == null) {
                throw new IOException("MMSManifest.xml has no default product");
            }
            return manifest;
        } catch (XmlPullParserException e) {
            throw new IOException("MMSManifest.xml: " + e.getMessage(), e);
        } catch (NumberFormatException e) {
            throw new IOException("MMSManifest.xml: bad serialNo", e);
        }
    }
}
