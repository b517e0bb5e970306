/*
 * Fills the list from the photo upload content URI through the support LoaderManager.
 * onActivityCreated installs an adapter with no cursor and hides the list, the loader queries in
 * the background, and onLoadFinished swaps the cursor in and shows the list.
 */
package info.alvorio.mms.assetmanager;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.logging.Logger;

/**
 * Lists the photos queued for the MMS web upload (description and picture URI) through a
 * CursorLoader, so rows disappear as the upload service sends them.
 */
public class AssetListFragment3 extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Logger LOGGER = Logger.getLogger(AssetListFragment3.class.getName());

    /**
     * _id is required by the cursor adapter; description and uri feed the two text lines of each
     * row.
     */
    static final String[] PROJECTION = {
        "_id",
        "description",
        "uri"
    };
    SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("No photos to upload");

        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2, null,
                new String[]{"description", "uri"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);

        // Shows the progress indicator until the first cursor arrives.
        setListShown(false);

        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows come in ascending _id order.
        return new CursorLoader(getActivity(), MMSConfigProvider.PHOTO_UPLOAD_URI,
                PROJECTION, null, null, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LOGGER.info("onLoadFinished");
        adapter.swapCursor(data);
        // The list fades in only while the fragment is resumed; otherwise it appears without
        // animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the adapter stops reading it once the loader closes it.
        adapter.swapCursor(null);
    }
}
