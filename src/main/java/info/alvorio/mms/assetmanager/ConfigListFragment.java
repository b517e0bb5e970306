/*
 * Lists saved configurations from a content provider, sorted by name, and offers actions on each
 * row. The CursorLoader started in onActivityCreated queries the provider. onLoadFinished passes
 * the cursor to showLoadedCursor, which swaps it into the adapter and reveals the list, and
 * onLoaderReset swaps in null. Tapping a row does one of two things: it returns the row's URI to a
 * caller that started the activity with ACTION_PICK or ACTION_GET_CONTENT, or it opens the row's
 * config data in a viewer activity. The context menu deletes a row or, once authorized, starts an
 * upload whose result (request code 1) becomes a share intent.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import info.alvorio.mms.assetmanager.common.ConfigColumns;

import java.util.logging.Logger;

public class ConfigListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks {

    private static final Logger LOGGER = Logger.getLogger(ConfigListFragment.class.getName());
    /**
     * Column order matters: index 1 is config_name and index 3 is config_data, and
     * onContextItemSelected and onListItemClick read them by position.
     */
    static final String[] PROJECTION = {
        "_id",
        "config_name",
        "description",
        "config_data"
    };
    /**
     * Created in onActivityCreated with no cursor; the loader callbacks later fill it or clear it.
     */
    SimpleCursorAdapter adapter;
    /**
     * Builds the AuthManager for the upload scopes on each call. Both the upload menu action and
     * the upload result check isAuthorized on it before going on.
     */
    AuthManager getHelper() {
        return AuthManager.getInstance(getActivity(), AuthScopes.UPLOAD_SCOPES);
    }
    
    /**
     * Called from onLoadFinished. isResumed picks an animated reveal when the fragment is on
     * screen, and an immediate one during start-up or restore.
     */
    public void showLoadedCursor(Loader<Cursor> loader, Cursor data) {
        LOGGER.info("onLoadFinished");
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
        LOGGER.info("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText("No projects");

        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.config_row, null,
                new String[]{"config_name", "description"},
                new int[]{R.id.name, R.id.description}, 0);
        // The adapter is attached before setListShown(false), so the list fragment has a list to
        // show once the cursor arrives.
        setListAdapter(adapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);

        // Without this, a long-press on a row would never reach onCreateContextMenu.
        registerForContextMenu(getListView());
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.info("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the upload activity started from onContextItemSelected. The share
        // launched with code 2 gets no handling here.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The project id is the file id with a gd_ prefix. For file id abc it is
                    // gd_abc, and the call-to-action deep link path becomes /gd_abc.
                    String projectId = "gd_" + data.getStringExtra("fileId");
                    String fileId = data.getStringExtra("fileId");
                    LOGGER.info("fileId = " + fileId);
                    String fileUrl = "https://docs.google.com/file/d/"+fileId+"/edit?usp=sharing";
                    // If authorization has lapsed since the upload started, this only asks for it
                    // again and shares nothing in this pass.
                    if (!getHelper().isAuthorized()) {
                        getHelper().requestAuthorization(0);
                    } else {
                        // Build and launch a share intent for the uploaded file's link.
                        com.google.android.gms.plus.PlusShare.Builder shareBuilder = new com.google.android.gms.plus.PlusShare.Builder(getActivity());
                        // The chain only configures the builder. The intent that is actually
                        // launched comes from the getIntent call on the next line.
                        shareBuilder.setText("#TinyAR2 "+fileUrl).setType("text/plain").addCallToAction("GET", Uri.parse(fileUrl), "/"+projectId).setContentUrl(Uri.parse(fileUrl)).getIntent();
                        startActivityForResult(shareBuilder.getIntent(), 2);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Context item events go to every fragment, so a hidden fragment returns false and leaves
        // the item to the visible one.
        if (getUserVisibleHint() == false) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // The adapter's item id is the row's _id. It is appended to CONTENT_URI to address that
        // single row for deletion.
        long id = adapter.getItemId(position);

        Uri baseUri = ConfigColumns.CONTENT_URI;
        Uri uri = ContentUris.withAppendedId(baseUri, id);
        switch (item.getItemId()) {
            case R.string.upload_asset:
                if (!getHelper().isAuthorized()) {
                    getHelper().requestAuthorization(0);
                } else {
                    // getItem returns the adapter's cursor moved to this position, so columns 3
                    // and 1 are that row's config_data and config_name.
                    Cursor data = (Cursor) adapter.getItem(position);
                    String json = data.getString(3);
                    String name = data.getString(1);

                    Intent intent = new Intent(getActivity(), GoogleDriveUploadConfigActivity.class);
                    intent.putExtra("config", json);
                    intent.putExtra("name", name);
                    // Request code 1 ties this launch to the matching case in onActivityResult.
                    startActivityForResult(intent, 1);
                }
                return true;
            case R.string.delete_asset:
                // The list changes only when the loader delivers a fresh cursor after the provider
                // row is gone.
                getActivity().getContentResolver().delete(uri, null, null);
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The string resource ids also serve as menu item ids, and onContextItemSelected switches
        // on them.
        menu.add(0, R.string.delete_asset, 0, R.string.delete_asset);
        menu.add(0, R.string.upload_asset, 0, R.string.upload_asset);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LOGGER.info("onCreateLoader");
        Uri baseUri = ConfigColumns.CONTENT_URI;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String select = "";
        // COLLATE LOCALIZED sorts the names by the device locale's rules rather than by raw byte
        // order.
        return new CursorLoader(getActivity(), baseUri,
                PROJECTION, select, null,
                "config_name COLLATE LOCALIZED ASC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);
        Activity activity = getActivity();
        // The hosting activity's launch intent decides whether a tap returns a result or opens the
        // config.
        Intent intent = activity.getIntent();
        if (intent != null) {
            Uri baseUri = ConfigColumns.CONTENT_URI;
            Uri uri = ContentUris.withAppendedId(baseUri, id);
            Log.i("FragmentComplexList", "uri = "+uri.toString());
            // In pick mode the row's content URI goes back as the result and the activity closes.
            // Get-content mode below does the same.
            if (Intent.ACTION_PICK.equals(intent.getAction())) {
                activity.setResult(Activity.RESULT_OK, (new Intent()).setData(uri));
                activity.finish();
            } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                activity.setResult(Activity.RESULT_OK, (new Intent()).setData(uri));                
                activity.finish();                
            } else {
                // Otherwise the config JSON from column 3 and the row URI go to
                // ParseDeepLinkActivity as a VIEW intent.
                Cursor data = (Cursor) adapter.getItem(position);
                String json = data.getString(3);

                Intent projectIntent = new Intent();
                projectIntent.setAction(Intent.ACTION_VIEW);
                projectIntent.setClass(getActivity(), ParseDeepLinkActivity.class);
                projectIntent.putExtra("config", json);
                LOGGER.info("json = "+json);
                projectIntent.setData(uri);
                startActivity(projectIntent);
            }
        }
    }

    /**
     * The callbacks are declared with raw types, so the Object result is cast to Cursor here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showLoadedCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Swapping in null drops the adapter's reference to a cursor the loader is about to close.
        LOGGER.info("onLoaderReset");
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
