/*
 * Adds nothing to MainActivity; it behaves exactly as its superclass under another class name.
 */
package info.alvorio.mms.assetmanager;

import jp.co.brisatro.mms.tinyar.MainActivity;

public class MainActivitySingleInstance extends MainActivity {
}
