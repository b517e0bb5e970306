/*
 * An immutable record of one purchase: its sku, product id, signed data and signature, all fixed
 * at construction. toString shows only the sku and the product id, leaving out the signed data and
 * the signature.
 */
package info.alvorio.mms.core;

public class Purchase {
	final String sku;
	final String productId;
	final String signedData;
	final String signature;

	public Purchase(String sku, String productId, String signedData, String signature) {
		this.sku = sku;
		this.productId = productId;
		this.signedData = signedData;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getProductId() {
		return productId;
	}

	public String getSignedData() {
		return signedData;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase:" + sku + " " + productId;
	}
}
