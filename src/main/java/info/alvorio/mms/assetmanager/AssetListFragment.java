/*
 * Lists asset rows from the storage provider and acts on the row the user taps. The rows are
 * filtered by the productId and type arguments and by any search text. onActivityCreated reads the
 * arguments, builds the adapter with AssetViewBinder and starts loader 0. onCreateLoader turns
 * productId, type and filterText into a query, and onLoadFinished hands the cursor to the adapter.
 * When a type is given, the fragment acts as a picker: a tap sets the hosting activity's result
 * and finishes it. Without a type, a tap opens the asset in a viewer or player; config entries are
 * read from the product archive by loadConfigText.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import info.alvorio.mms.crypt.CryptArchive;
import info.alvorio.mms.assetmanager.common.ConfigColumns;
import info.alvorio.mms.assetmanager.common.config.Scene;
import info.alvorio.mms.billingmanager.StorageContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetListFragment extends SherlockListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shared logger, also written to by AssetViewBinder and ExternalOpenMenuListener.
     */
    static final Logger LOG = Logger.getLogger(AssetListFragment.class.getName());
    SimpleCursorAdapter adapter;
    static final String[] PROJECTION = new String[]{
        "_id",
        "display_name"
    };
    /**
     * Comes from the "productId" argument. Null lists the assets of every product and swaps the
     * Readme menu item for External.
     */
    String productId;
    /**
     * Comes from the "type" argument. When it is non-null, a type clause is added to the query and
     * onListItemClick works in picker mode.
     */
    String type;
    /**
     * Search text written by SearchQueryListener and read by onCreateLoader. Null means rows are
     * not filtered by name or description.
     */
    String filterText;
    /**
     * Thumbnail display options, built in onActivityCreated and read by AssetViewBinder.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    /**
     * Returns the first entry in MMSApplication.productDir whose name begins with productId, in
     * listing order. Because this is a prefix match, id "p1" also matches "p10.zip" if that file
     * is listed first. Throws FileNotFoundException when nothing matches, which onListItemClick
     * turns into the "Invalid project." toast.
     */
    private File findAssetFile(String productId) throws FileNotFoundException {
        File[] files = MMSApplication.productDir.listFiles();
        for (File file : files) {
            if (file.getName().startsWith(productId)) {
                return file;
            }
        }

        throw new FileNotFoundException();
    }

    /**
     * Returns the text of the entry at path inside the product's archive. The extract key is
     * looked up in the billing provider by productId and stays null when no row matches.
     */
    private String loadConfigText(String productId, String path) throws IOException {
        String key = null;
        Cursor cur = getActivity().getContentResolver().query(
                Uri.parse("content://info.alvorio.mms.billing/billing"),
                new String[]{"extractKey"},
                "productId = ?",
                new String[]{productId}, null);
        try {
            if (cur.moveToFirst()) {
                key = cur.getString(0);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        CryptArchive cryptArchive;

        // Ids starting with "mms" open the archive with UTF-8 entry names and the extract key; all
        // other ids use MS932 entry names and no key.
        if (productId.startsWith("mms")) {
            cryptArchive = new CryptArchive(findAssetFile(productId),
                    "UTF-8", key);
        } else {
            cryptArchive = new CryptArchive(findAssetFile(productId),
                    "MS932", null);
        }

        org.apache.commons.compress.archivers.zip.ZipArchiveEntry archiveEntry = cryptArchive.getEntry(path);
        InputStream configIs = cryptArchive.getInputStream(archiveEntry);

        BufferedReader reader = new BufferedReader(new InputStreamReader(configIs, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;

        // Lines are appended without separators, so "{\n\"a\":1\n}" comes back as "{\"a\":1}".
        // JSON still parses, but line breaks in other text are lost.
        while (true) {
            line = reader.readLine();
            if (line == null) {
                break;
            }

            sb.append(line);
        }

        reader.close();
        cryptArchive.close();
        return sb.toString();
    }

    /**
     * Deletes every row with the same config_name before inserting, so saving "tinyar2" twice
     * leaves one row holding the latest scene. config_type is fixed to "player1". Returns the URI
     * the insert produced.
     */
    public Uri saveConfig(Scene scene, String name, String description) throws JSONException {
        LOG.info("saveConfig " + name + " " + description);
        getActivity().getContentResolver().delete(
                ConfigColumns.CONTENT_URI,
                "config_name = ?",
                new String[]{
                    name
                });

        ContentValues values = new ContentValues();
        values.put("config_name", name);
        values.put("description", description);
        values.put("config_type", "player1");
        String ds = scene.toJson().toString();
        LOG.log(Level.INFO, "configData = {0}", ds);
        values.put("config_data", ds);
        return getActivity().getContentResolver().insert(
                ConfigColumns.CONTENT_URI,
                values);
    }

    /**
     * Gives the new cursor to the adapter and replaces the progress indicator with the list,
     * animating only while the fragment is resumed.
     */
    public void swapCursorAndShow(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Missing arguments or a missing key both leave productId null, which onCreateLoader
        // treats as "all products".
        if ((getArguments() != null) && getArguments().containsKey("productId")) {
            productId = getArguments().getString("productId");
        } else {
            productId = null;
        }

        if (getArguments() != null) {
            type = getArguments().getString("type");
            LOG.info("type = " + type);

            // Only the four known types change the title; any other value keeps the activity's
            // current title.
            if (type != null) {
                if (type.equals("model")) {
                    getActivity().setTitle(getResources().getString(R.string.select_model));
                } else if (type.equals("motion")) {
                    getActivity().setTitle(getResources().getString(R.string.select_motion));
                } else if (type.equals("music")) {
                    getActivity().setTitle(getResources().getString(R.string.select_music));
                } else if (type.equals("mmsconfig")) {
                    getActivity().setTitle("Smartpack");
                }
            }
        } else {
            type = null;
        }

        // Give some text to display if there is no data.
        setEmptyText("No contents.");

        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.product_detail_row, null,
                new String[]{
                    "name",
                    "description",
                    "productId",},
                new int[]{
                    R.id.name,
                    R.id.description,
                    R.id.friendPhoto
                }, 0);

        // The binder decodes name and description as HTML and turns the productId column into a
        // thumbnail in R.id.friendPhoto.
        adapter.setViewBinder(new AssetViewBinder(this));
        setListAdapter(adapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        // Thumbnails are cached in memory and on disk, and the launcher icon is shown for an empty
        // URL or a failed load.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        imageOptions = builder.cacheInMemory(true).cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.ic_launcher_60)
                .showImageOnFail(R.drawable.ic_launcher_60)
                .build();

        // When a newer version of this product exists, ConfirmUpdateDialogFragment asks whether to
        // download it.
        if (ProductManager.hasNewerProduct(getActivity(), productId)) {
            ConfirmUpdateDialogFragment updateFragment = ConfirmUpdateDialogFragment.newInstance(productId);
            updateFragment.show(getActivity().getSupportFragmentManager(), "confirmUpdateProduct");
        }
    }

    /**
     * Receives results from the pickers that ExternalOpenMenuListener starts. requestCode is
     * ignored, so all four pickers are handled alike. A non-null result's data URI is passed to
     * this activity's caller with the same resultCode, and the activity finishes. A null result
     * leaves the list open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Intent resultIntent = new Intent();
            resultIntent.setData(data.getData());
            getActivity().setResult(resultCode, resultIntent);
            getActivity().finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // This is called when a new Loader needs to be created.
        Uri baseUri = StorageContract.fileUri;

        // Each optional filter binds a flag and a value. Flag "1" makes ?='1' true, so the clause
        // passes every row; "false" makes it false, so the comparison decides. For example, a null
        // productId binds ("1","") and matches every product, while "p1" binds ("false","p1") and
        // keeps only rows with productId = 'p1'.
        String pv = productId;
        String filterProduct = "false";
        if (productId == null) {
            filterProduct = "1";
            pv = "";
        }

        String tv = type;
        String filterType = "false";
        if (type == null) {
            tv = "";
            filterType = "1";
        }

        // Builds a LIKE pattern: "abc" becomes "%abc%", matching names or descriptions that
        // contain abc. The same pattern is bound twice, once for each column.
        String fv = "%" + filterText + "%";
        String filterFilter = "false";
        if (filterText == null) {
            fv = "";
            filterFilter = "1";
        }

        // With no type, the type clause is left out altogether. The column order fixes the indices
        // onListItemClick reads: 1 name, 2 description, 3 path, 4 productId.
        if (type != null) {
            return new CursorLoader(getActivity(), baseUri,
                    new String[]{
                        "_id",
                        "name",
                        "description",
                        "path",
                        "productId"
                    },
                    "(?='1' OR productId = ?) AND (?='1' OR type = ?) AND (?='1' OR name like ? OR description like ?)",
                    new String[]{
                        filterProduct, pv,
                        filterType, tv,
                        filterFilter, fv, fv
                    }, " name ASC");
        } else {
            return new CursorLoader(getActivity(), baseUri,
                    new String[]{
                        "_id",
                        "name",
                        "description",
                        "path",
                        "productId"
                    },
                    "(?='1' OR productId = ?) AND (?='1' OR name like ? OR description like ?)",
                    new String[]{
                        filterProduct, pv,
                        filterFilter, fv, fv
                    }, " name ASC");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapCursorAndShow(loader, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search field is an action view, so it is added only on API 11 and later. If
        // newSearchView returns null, the item stays but has no search field.
        if (Build.VERSION.SDK_INT >= 11) {
            MenuItem actionItem = menu.add("Search");
            actionItem.setIcon(android.R.drawable.ic_menu_search);
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            View searchView = SearchViewCompat.newSearchView(getActivity());
            if (searchView != null) {
                SearchViewCompat.setOnQueryTextListener(searchView, new SearchQueryListener(this));
                actionItem.setActionView(searchView);
            }
        }

        // A single-product list offers Readme. Otherwise External is offered only when the
        // arguments carry a "type" key.
        if (productId != null) {
            MenuItem actionItem = menu.add("Readme");
            actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            actionItem.setOnMenuItemClickListener(new ReadmeMenuListener(this));
        } else {
            if ((getArguments() != null) && getArguments().containsKey("type")) {
                MenuItem actionItem = menu.add("External");
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                actionItem.setOnMenuItemClickListener(new ExternalOpenMenuListener(this));
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);

        // Moves the shared cursor to the tapped row; the column indices follow onCreateLoader's
        // projection.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        String path = cursor.getString(3);
        String title = cursor.getString(1);
        cursor.getString(2);
        // This local is the row's own product, which can differ from the field when the list spans
        // all products.
        String productId = cursor.getString(4);

        // For example, productId "p1" with path "data/a.pmd" gives archiveUri + "/p1/data/a.pmd".
        Uri uri = Uri.withAppendedPath(StorageContract.archiveUri, productId + "/" + path);

        if (type != null) {
            LOG.info("onListItemClick uri = " + uri);
            Intent result = new Intent();
            // The config is parsed into a Scene and saved under the fixed name "tinyar2", which
            // replaces any earlier row with that name. The inserted URI becomes the result data,
            // and the raw JSON becomes the "config" extra. Any failure shows a toast and returns
            // without setting a result, so the list stays open; failures include a missing
            // archive, bad JSON or a provider error.
            if (type.equals("mmsconfig")) {
                try {
                    String mmsConfig = loadConfigText(productId, path);
                    Scene myScene = new Scene(new JSONObject(mmsConfig));
                    uri = saveConfig(myScene, "tinyar2", title);
                    result.putExtra("config", mmsConfig);
                    result.setData(uri);
                    result.putExtra("config", mmsConfig);
                } catch (Exception ex) {
                    Toast.makeText(
                            getActivity(),
                            "Invalid project.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                result.setData(uri);
                // For mp3 files, a stream on the URI is opened and closed before returning. An
                // IOException is only logged, and the result is still returned.
                if (uri.toString().endsWith(".mp3")) {
                    try {
                        getActivity().getContentResolver().openInputStream(uri).close();
                    } catch (IOException e) {
                        Logger.getLogger(AssetListFragment.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
            }
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } else {
            // Viewer mode picks an action from the lowercased extension, so "Dance.VMD" opens the
            // viewer. Paths with other extensions do nothing.
            String lowerCasePath = path.toLowerCase();

            if (lowerCasePath.endsWith(".pmd")
                    || lowerCasePath.endsWith(".vmd")) {
                // Opens the viewer activity named in the intent with the archive URI, then
                // finishes this activity.
                Intent intent = new Intent();
                intent.setClassName("info.alvorio.mms.assetmanager",
                        "jp.co.brisatro.mms.tinyar.MainActivity");
                intent.setAction(
                        "android.intent.action.VIEW");
                intent.setData(uri);
                startActivity(intent);
                getActivity().finish();
            } else if (lowerCasePath.endsWith(".mp3")) {
                try {
                    getActivity().getContentResolver().openInputStream(uri).close();
                } catch (IOException ex) {
                    Logger.getLogger(AssetListFragment.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Any app that handles audio/mpeg may play the file. If none can be started, a
                // toast appears and the list stays open.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/mpeg");

                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(
                            getActivity(),
                            "Can't launch a activity.",
                            Toast.LENGTH_LONG).show();
                }
            } else if (lowerCasePath.endsWith(".mmsconfig")) {
                // Here the config text goes to the viewer as the "config" extra instead of a URI,
                // and this activity is not finished.
                Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
                myIntent.setClassName("info.alvorio.mms.assetmanager",
                        "jp.co.brisatro.mms.tinyar.MainActivity");

                try {
                    String mmsConfig = loadConfigText(productId, path);
                    myIntent.putExtra("config", mmsConfig);
                    startActivity(myIntent);
                } catch (Exception ex) {
                    Toast.makeText(
                            getActivity(),
                            "Invalid project.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
