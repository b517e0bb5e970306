// Stand-in for Google Play services' Google+ share (com.google.android.gms.plus.PlusShare and its Builder).
// The builder makes a plain ACTION_SEND intent carrying the text, content URL and call-to-action; a deep link
// comes back as the "deep_link_id" query parameter of the intent's data.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PlusShare {
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
	public static final String EXTRA_CALL_TO_ACTION = "com.google.android.apps.plus.CALL_TO_ACTION";
	public static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";
	public static final String PARAM_CONTENT_DEEP_LINK_ID = "deep_link_id";

	public static String getDeepLinkId(Intent intent) {
		if (intent != null && intent.getData() != null) {
			return intent.getData().getQueryParameter(PARAM_CONTENT_DEEP_LINK_ID);
		}
		return null;
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		/**
		 * The activity is ignored, while the library's builder aims the intent at the Google+ app;
		 * this intent can go to any share target.
		 */
		public Builder(Activity activity) {
			intent.setType("text/plain");
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			Bundle action = new Bundle();
			action.putString("label", label);
			action.putString("url", uri == null ? null : uri.toString());
			action.putString("deepLinkId", deepLinkId);
			intent.putExtra(EXTRA_CALL_TO_ACTION, action);
			intent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Intent getIntent() {
			return new Intent(intent);
		}
	}
}
