// Stand-in for Google Play services' Google+ app activity (Moment and its Builder).
package com.google.android.gms.plus.model.moments;

/**
 * In Google Play services Moment is an interface, not a class.
 */
public class Moment {
	private final String type;
	private final ItemScope target;

	private Moment(String type, ItemScope target) {
		this.type = type;
		this.target = target;
	}

	@Override
	public String toString() {
		return "Moment[" + type + " " + target + "]";
	}

	public static class Builder {
		private String type;
		private ItemScope target;

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setTarget(ItemScope target) {
			this.target = target;
			return this;
		}

		public Moment build() {
			return new Moment(type, target);
		}
	}
}
