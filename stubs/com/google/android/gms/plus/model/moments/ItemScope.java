// Stand-in for Google Play services' Google+ moment target (ItemScope and its Builder).
package com.google.android.gms.plus.model.moments;

public class ItemScope {
	private final String url;

	private ItemScope(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "ItemScope[" + url + "]";
	}

	public static class Builder {
		private String url;

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public ItemScope build() {
			return new ItemScope(url);
		}
	}
}
