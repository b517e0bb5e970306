/*
 * Declares an activity that adds nothing to MMSTabActivity.
 */
package info.alvorio.mms.assetmanager;

public class MMSContentSelectorSingleInstance extends MMSTabActivity {}
