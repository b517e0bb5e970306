// Stand-in for Google Analytics v2's Tracker: sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendException(String description, Throwable throwable, boolean fatal) {
	}
}
