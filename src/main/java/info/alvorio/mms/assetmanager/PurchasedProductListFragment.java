/*
 * Lists purchased products from the billing storage provider, highest _id first, with a name and
 * an image per row. The CursorLoader started in onActivityCreated feeds showLoadedCursor, and
 * ProductImageBinder2 loads each row's image with imageOptions. Tapping an installed product opens
 * its detail screen for a result, passing a type chosen from the hosting activity's MIME type.
 * Tapping any other product asks to confirm a download. A result with request code 1 is passed
 * back to this activity's caller, and the activity finishes.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.logging.Logger;

public class PurchasedProductListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks {

    static final Logger LOGGER = Logger.getLogger(PurchasedProductListFragment.class.getName());
    static final String[] PROJECTION = {
        "_id",
        "display_name"
    };

    SimpleCursorAdapter adapter;
    /**
     * Shared with ProductImageBinder2, which reads it through its owner each time it binds an
     * image.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public void showLoadedCursor(Loader<Cursor> loader, Cursor data) {

        adapter.swapCursor(data);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText("No contents.");

        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.purchased_product_list_row, null,
                new String[]{"name", "productId"},
                new int[]{R.id.name, R.id.friendPhoto}, 0);

        // The binder takes over the friendPhoto view, which is mapped to the productId column. It
        // turns the id into a loaded image instead of letting the adapter bind the raw text.
        adapter.setViewBinder(new ProductImageBinder2(this));

        setListAdapter(adapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);

        // Images are cached in memory and on disk, and the app icon stands in when the URI is
        // empty or loading fails.
        imageOptions = 
                
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.mmsicon)
                .showImageOnFail(R.drawable.mmsicon)
                .build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        LOGGER.info("onActivityResult " + requestCode + " " + resultCode);
        // A null data intent, as from a back press, forwards nothing and leaves this activity
        // open.
        if (data != null) {
            LOGGER.info("data = " + data.getData());
            // Request code 1 is the detail screen launched in onListItemClick. Its result code is
            // forwarded unchanged along with the data URI.
            if (requestCode == 1) {
                LOGGER.info("finish");
                Intent intent = new Intent();
                intent.setData(data.getData());
                getActivity().setResult(resultCode, intent);
                getActivity().finish();
            }
        } else {
            LOGGER.info("data == null");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(getActivity(), info.alvorio.mms.billingmanager.StorageContract.productUri,
                new String[]{
                    "_id",
                    "productId",
                    "name",
                    "name",
                    "name",
                    "name",},
                null, null,
                " _id DESC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);
        Intent intent;
        // The adapter's shared cursor is moved to the tapped position before column 1 is read.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        String productId = cursor.getString(1);
        // Installation status chooses between opening the product and offering its download.
        if (ProductManager.isProductInstalled(getActivity(), productId)) {
            intent = new Intent();
            intent.setClass(getActivity(), InstalledProductDetailActivity.class);
            intent.putExtra("productId", productId);
            // The caller's MIME type picks the "type" extra: pmd gives model, vmd gives motion,
            // audio/* gives music, and any other type adds none.
            if ("application/x-mmd-pmd".equals(getActivity().getIntent().getType())) {
                intent.putExtra("type", "model");
            } else if ("application/x-mmd-vmd".equals(getActivity().getIntent().getType())) {
                intent.putExtra("type", "motion");
            } else if ("audio/*".equals(getActivity().getIntent().getType())) {
                intent.putExtra("type", "music");
            }
            startActivityForResult(intent, 1);
        } else {
            // The dialog is attached to the activity's fragment manager under the tag dialog.
            ConfirmDownloadDialogFragment newFragment = ConfirmDownloadDialogFragment.newInstance(productId);
            newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showLoadedCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Swapping in null drops the adapter's reference to a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

}
