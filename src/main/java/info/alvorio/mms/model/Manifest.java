/*
 * Holds what ManifestReader parses: the manifest's version and serial number, and the product
 * nodes keyed by language in document order.
 */
package info.alvorio.mms.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The contents of a package's MMSManifest.xml: version, serial number and one node per language. */
public class Manifest {
    private String version;
    private int serialNo;
    /**
     * Final and returned directly, so callers add entries through getProductMap; a repeated
     * language replaces the earlier node.
     */
    private final Map<String, ProductNode> productMap = new LinkedHashMap<String, ProductNode>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public Map<String, ProductNode> getProductMap() {
        return productMap;
    }
}
