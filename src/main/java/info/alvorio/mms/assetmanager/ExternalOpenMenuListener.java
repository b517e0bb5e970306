/*
 * Menu handler behind "External", which opens a picker outside the asset list for the fragment's
 * "type" argument. Model, motion and music use a chooser over ACTION_GET_CONTENT with a matching
 * MIME type and request codes 1 to 3. mmsconfig targets MMSTabActivity directly with code 4.
 * Results arrive in AssetListFragment.onActivityResult.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

import java.util.logging.Level;

class ExternalOpenMenuListener implements MenuItem.OnMenuItemClickListener {

    final AssetListFragment fragment;
    
    ExternalOpenMenuListener(AssetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A null or unmatched type, or a missing handler, ends in the catch or starts nothing. The
        // click is always reported as handled.
        try {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            String type = fragment.getArguments().getString("type");

            if (type.equals("model")) {
                getContentIntent.setType("application/x-mmd-pmd");
                fragment.startActivityForResult(Intent.createChooser(getContentIntent,
                        fragment.getResources().getString(R.string.open_pmd)), 1);
            } else if (type.equals("motion")) {
                getContentIntent.setType("application/x-mmd-vmd");
                fragment.startActivityForResult(Intent.createChooser(getContentIntent,
                        fragment.getResources().getString(R.string.open_vmd)), 2);
            } else if (type.equals("music")) {
                getContentIntent.setType("audio/*");
                fragment.startActivityForResult(Intent.createChooser(getContentIntent,
                        fragment.getResources().getString(R.string.open_music)), 3);
            } else if (type.equals("mmsconfig")) {
                getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
                getContentIntent.setType("vnd.android.cursor.item/info.alvorio.mms.mmsconfig");
                getContentIntent.setClassName("info.alvorio.mms.assetmanager",
                        "info.alvorio.mms.assetmanager.MMSTabActivity");
                fragment.startActivityForResult(getContentIntent, 4);
            }
        } catch (Exception ex) {
            AssetListFragment.LOG.log(Level.WARNING, "can't start activity.", ex);
        }

        return true;
    }
}
