/*
 * Shows every file under a root directory whose name ends with a given extension. Unless the
 * fragment is view-only, a tap returns the chosen file to the caller as a content URI.
 * onCreateView reads the root path, extension and viewOnly flag from the arguments and fills two
 * parallel lists by a recursive scan. The adapter built in onActivityCreated shows the names, and
 * a tap maps the position back to the File.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileListFragment extends SherlockListFragment {

    private static final Logger LOGGER = Logger.getLogger(FileListFragment.class.getName());
    File localDir;
    File rootDir;
    String extension;
    boolean viewOnly;
    /**
     * The two lists are parallel: the same index refers to the same file. Two files with one name
     * in different folders appear as two identical rows that map to different files.
     */
    ArrayList<String> fileNames = new ArrayList<String>();
    ArrayList<File> files = new ArrayList<File>();

    /**
     * Only the file name is lowercased. For example, Model.PMD matches extension .pmd, but an
     * extension passed as .PMD could match nothing.
     */
    private void scanFiles(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                scanFiles(file);
            } else if (file.getName().toLowerCase().endsWith(extension)) {
                fileNames.add(file.getName());
                files.add(file);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter wraps the fileNames list filled in onCreateView, which runs before
        // onActivityCreated.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, fileNames);
        setListAdapter(adapter);

        TextView text = (TextView) getView().findViewById(R.id.textView1);
        if (viewOnly) {
        }
        ListView listView = getListView();
        listView.setItemsCanFocus(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_list, container, false);
        // Requires the arguments file, ext and viewOnly, read here before the scan below uses
        // them.
        rootDir = new File(getArguments().getString("file"));
        extension = getArguments().getString("ext");
        viewOnly = getArguments().getBoolean("viewOnly");
        scanFiles(rootDir);
        localDir = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local");
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (!viewOnly) {
            try {
                File f = files.get(position);
                String localDirName = localDir.getCanonicalPath();
                // Strips the localDir prefix to get the path relative to it. For example,
                // .../info.alvorio.mms/local/a/b.pmd gives /a/b.pmd. The file is assumed to
                // lie under localDir.
                String filePath = f.getCanonicalPath().substring(localDirName.length());
                // The encoded path percent-escapes unsafe characters, so /a/my b.pmd becomes
                // /a/my%20b.pmd before it is appended to the content URI.
                String fileName = Uri.fromFile(new File(filePath)).getEncodedPath();
                Uri uri = Uri.withAppendedPath(AssetManager.CONTENT_URI_CONTENT, fileName);
                LOGGER.info("uri = " + uri.toString());
                Intent intent = new Intent();
                intent.setData(uri);
                // The caller gets RESULT_OK with the URI, and the activity closes.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } catch (IOException ex) {
                // If the canonical path cannot be resolved, the error is only logged and the
                // activity stays open.
                Logger.getLogger(FileListFragment.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
