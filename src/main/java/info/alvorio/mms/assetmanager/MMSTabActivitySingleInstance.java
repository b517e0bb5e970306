/*
 * Adds nothing to MMSTabActivity; it behaves exactly as its superclass under another class name.
 */
package info.alvorio.mms.assetmanager;

public class MMSTabActivitySingleInstance extends MMSTabActivity {
}
