/*
 * Mutable holder for one product's billing data as read from the product list. It carries the
 * identifiers, version, serial number, download and extract keys, a default name, and localized
 * names keyed by language code.
 */
package info.alvorio.mms.billingmanager;

import java.util.HashMap;
import java.util.Map;

public class BillingProduct {

    String productId;
    String version;
    int serialNo;
    String downloadKey;
    String extractKey;
    String defaultName;
    /**
     * Keyed by language code. getLanguages returns this same map, so callers fill it in place, and
     * a repeated code replaces the earlier entry.
     */
    final Map<String, LocalizedName> languages = new HashMap();

    public String getDefaultName() {
        return defaultName;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    public void setDownloadKey(String downloadKey) {
        this.downloadKey = downloadKey;
    }

    public String getExtractKey() {
        return extractKey;
    }

    public void setExtractKey(String extractKey) {
        this.extractKey = extractKey;
    }

    public Map<String, LocalizedName> getLanguages() {
        return languages;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public int getSerialNo() {
        return serialNo;
    }
}
