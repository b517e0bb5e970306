/*
 * Holds a purchase's signed data and signature as plain text; PurchaseStore ciphers both fields on
 * save and decodes them on load.
 */
package info.alvorio.mms.billingmanager;

public class PurchaseRecord {
    String signature;
    String signedData;

    public PurchaseRecord() {
    }

    public PurchaseRecord(String signedData, String signature) {
        this.signedData = signedData;
        this.signature = signature;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getSignature() {
        return signature;
    }
}
