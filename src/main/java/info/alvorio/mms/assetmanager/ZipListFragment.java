/*
 * Lists the .zip files found directly in the public Downloads folder and, when one is tapped, asks
 * for confirmation before handing it to InstallConfirmListener. onCreateView fills the parallel
 * fileNames and files lists, and onActivityCreated binds fileNames to a single-choice list, so a
 * row position indexes both lists.
 */
package info.alvorio.mms.assetmanager;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

public class ZipListFragment extends SherlockListFragment {
    private static final Logger logger = Logger.getLogger(ZipListFragment.class.getName());
    /**
     * Parallel with files: entry i of each describes the same file, which onListItemClick relies
     * on.
     */
    ArrayList<String> fileNames = new ArrayList<String>();
    ArrayList<File> files = new ArrayList<File>();
    File downloadDirectory;
    File localDirectory;
    String extension;


    /**
     * Adds each regular entry directly inside directory whose name ends with extension; subfolders
     * are skipped, not searched.
     */
    private void scanDirectory(File directory){
        File[] list = directory.listFiles();
        // null when the folder can't be listed, e.g. storage is unmounted: nothing to show
        if (list == null) {
            return;
        }
        for(File file : list) {
            if (file.isDirectory()) {
                continue;
            }
            // Only the name is lowercased, so Pack.ZIP matches the lowercase extension .zip.
            if (file.getName().toLowerCase().endsWith(extension)) {
                fileNames.add(file.getName());
                files.add(file);
            }
        }


    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,fileNames);
        setListAdapter(arrayAdapter);
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.zip_list, container, false);
            downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Ensures Downloads exists before scanning; a listing that still fails is handled by
            // the null check in scanDirectory.
            downloadDirectory.mkdirs();
            // Must be set before scanDirectory runs, because the filter reads it.
            extension = ".zip";
           scanDirectory(downloadDirectory);
            // Ensures the app's local folder exists on external storage; this method does not scan
            // it.
            localDirectory = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local");
            localDirectory.mkdirs();


        return view;
    }

    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);
        // The position indexes files directly because the adapter shows fileNames in the same
        // order.
        final File file = files.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.install_zip_file_dialog_title));
        // The prompt names the tapped file; OK installs it and Cancel closes the dialog.
        builder.setMessage(getString(R.string.install_zip_file_dialog_message, file.getName()));
        builder.setPositiveButton(android.R.string.ok, new InstallConfirmListener(this ,file));
        builder.setNegativeButton(android.R.string.cancel, new CancelZipListener(this));
        builder.show();

    }
}
