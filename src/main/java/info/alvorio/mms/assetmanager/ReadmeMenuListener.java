/*
 * Menu handler behind "Readme". It starts ReadmeActivity with the fragment's productId as an
 * extra, and the item is added only when that id is non-null.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

class ReadmeMenuListener implements MenuItem.OnMenuItemClickListener {

    final AssetListFragment fragment;
    
    ReadmeMenuListener(AssetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent();
        intent.putExtra("productId", fragment.productId);
        intent.setClass(fragment.getActivity(), ReadmeActivity.class);
        fragment.startActivity(intent);
        return true;
    }
}
