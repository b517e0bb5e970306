/*
 * Posted by AccountLoader so the options menu of the loader's activity is rebuilt on the handler's
 * thread.
 */
package info.alvorio.mms.assetmanager;

class InvalidateMenuTask implements Runnable {
    final AccountLoader loader;

    InvalidateMenuTask(AccountLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.activity.invalidateOptionsMenu();
    }
}
