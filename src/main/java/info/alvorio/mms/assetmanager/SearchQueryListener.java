/*
 * Search-box handler. Empty text becomes null, so onCreateLoader drops the text filter. Restarting
 * loader 0 discards the old query and runs a new one.
 */
package info.alvorio.mms.assetmanager;

import android.support.v4.widget.SearchViewCompat;
import android.text.TextUtils;

class SearchQueryListener extends SearchViewCompat.OnQueryTextListenerCompat {

    final AssetListFragment fragment;
    
    SearchQueryListener(AssetListFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onQueryTextChange(String s) {
        // Here we change the filter of our CursorLoader.
        fragment.filterText = TextUtils.isEmpty(s) ? null : s;
        fragment.getLoaderManager().restartLoader(0, null, fragment);
        return true;
    }
}
