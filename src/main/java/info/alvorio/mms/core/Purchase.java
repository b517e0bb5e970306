package info.alvorio.mms.core;

public class Purchase {
	final String sku;
	final String productId;

	public Purchase(String sku, String productId) {
		this.sku = sku;
		this.productId = productId;
	}

	public String getSku() {
		return sku;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "Purchase:" + sku + " " + productId;
	}
}
