/*
 * A static holder for the current activity; volatile, so the engine thread sees the value the UI
 * thread set.
 */
package jp.co.brisatro.mms.tinyar;

import android.app.Activity;

/**
 * Holds the activity that hosts the engine, as the Android build of jME 3.0 did with its
 * JmeSystem.setActivity/getActivity.
 */
public class JmeSystem {

    private static volatile Activity activity;

    public static void setActivity(Activity a) {
	activity = a;
    }

    public static Activity getActivity() {
	return activity;
    }
}
