package info.alvorio.mms.assetmanager;

/**
 * Adds nothing to MainActivity; only the class identity differs.
 */
public class MainActivitySingleInstance extends MainActivity {
}
