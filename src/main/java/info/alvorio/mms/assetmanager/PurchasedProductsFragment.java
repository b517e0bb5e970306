package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.logging.Logger;

/**
 * Lists purchased products from the billing provider. Tapping an installed product opens its
 * detail screen; tapping any other product asks whether to download it.
 */
public class PurchasedProductsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks {
    final static Logger LOG = Logger.getLogger(PurchasedProductsFragment.class.getName());
    // This is the Adapter being used to display the list's data.
    android.support.v4.widget.SimpleCursorAdapter adapter;
    com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    static final String[] PROJECTION = new String[]{
            "_id",
            "display_name",
    };

    /**
     * Shows the list with animation only when the fragment is resumed; otherwise it is shown
     * without animation.
     */
    public void showCursor(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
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

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new android.support.v4.widget.SimpleCursorAdapter(
                getActivity(), R.layout.purchased_product_list_row, null,
                new String[]{"name", "productId"}, new int[]{R.id.name, R.id.friendPhoto}, 0);
        // The from-columns "name" and "productId" must be in the loader's projection. The binder
        // handles the image view; other views get default binding.
        adapter.setViewBinder(new ProductImageBinder(this));
        setListAdapter(adapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnFail(R.drawable.ic_launcher_60)
                .showImageForEmptyUri(R.drawable.ic_launcher_60)
                .build();
    }

    /*
     * Receive data back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the detail screen started from onListItemClick. Its result URI is
        // passed on to this activity's caller, then the activity finishes. A result with no data
        // passes nothing back.
        LOG.info("onActivityResult " + requestCode + " " + resultCode);
        if (data != null) {
            LOG.info("data = " + data.getData());
            if (requestCode == 1) {
                LOG.info("finish");
                Intent refIntent = new Intent();
                refIntent.setData(data.getData());
                getActivity().setResult(resultCode, refIntent);
                getActivity().finish();
            }
        } else {
            LOG.info("data == null");
        }
    }

    /**
     * Keep "productId" at index 1, because onListItemClick reads it by position. Rows are sorted
     * by name.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        baseUri = info.alvorio.mms.billingmanager.BillingContract.billingUri;
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new android.support.v4.content.CursorLoader(
                getActivity(), baseUri,
                new String[]{"_id",
                        "productId",
                        "version",
                        "name",
                        "downloadKey",
                        "extractKey"}, null, null, " name ASC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);
        Cursor cursor = adapter.getCursor();
        // The adapter is backed by this cursor, so the list position is the cursor row.
        cursor.moveToPosition(position);
        String productId = cursor.getString(1);
        if (ProductManager.isProductInstalled(getActivity(), productId)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), InstalledProductDetailActivity.class);
            intent.putExtra("productId", productId);
            // The MIME type of the intent that opened this screen decides the "type" extra:
            // "model" for PMD, "motion" for VMD, "music" for audio/*. Other types send no extra.
            if ("application/x-mmd-pmd".equals(getActivity().getIntent().getType())) {
                intent.putExtra("type", "model");
            } else if ("application/x-mmd-vmd".equals(getActivity().getIntent().getType())) {
                intent.putExtra("type", "motion");
            } else if ("audio/*".equals(getActivity().getIntent().getType())) {
                intent.putExtra("type", "music");
            }
            startActivityForResult(intent, 1);
        } else {
            ConfirmDownloadDialog newFragment = ConfirmDownloadDialog.newInstance(productId);
            newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object o) {
        showCursor(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // Drops the adapter's cursor so it no longer uses a cursor the loader is releasing.
        adapter.swapCursor(null);
    }

}
