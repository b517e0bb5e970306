/*
 * Shows the subdirectories of a fixed folder on external storage as a list and routes user actions
 * on them. onCreateView sets assetDir and creates the folder, and reloadList, run on activity
 * creation and on every resume, fills assetNames, which the click and context-menu handlers index
 * by list position. A click opens ContentListActivity for a result, with an extension chosen from
 * the hosting activity's intent type; a returned result with data is passed on as the host's
 * result and ends it. A long press offers delete, through a confirmation dialog, or upload.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

public class FileListFragment2 extends SherlockListFragment {

	static final Logger LOG = Logger.getLogger(FileListFragment2.class.getName());
	File assetDir;
	String assetNames[];

	/**
	 * File.list returns null when the folder can't be read, so the empty array keeps the adapter
	 * and position lookups valid. A fresh adapter each time keeps list positions aligned with
	 * assetNames.
	 */
	public void reloadList() {
		assetNames = assetDir.list(new DirectoryFilter(this));
		if (assetNames == null) {
			assetNames = new String[0];
		}
		this.setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, assetNames));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView runs before this callback, so assetDir is already set when reloadList needs
		// it.
		reloadList();

		// --- Context menu (Long Press) ---
		registerForContextMenu(getListView());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.info("onActivityResult " + requestCode + " " + resultCode);
		// Only request code 1, the one onListItemClick uses, with non-null data is forwarded: the
		// returned URI becomes the host activity's result with the same result code, and the host
		// finishes. Anything else is only logged.
		if (data != null) {
			LOG.info("data = " + data.getData());
			final int fLoadContent = 1;
			if (requestCode == fLoadContent) {
				LOG.info("finish");
				Intent intent = new Intent();
				intent.setData(data.getData());
				getActivity().setResult(resultCode, intent);
				getActivity().finish();
			}
		} else {
			LOG.info("data == null");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// When this fragment is not the visible one, returning false leaves the selection to other
		// fragments that receive the same context-menu event.
		if(!getUserVisibleHint()) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter was built from assetNames, so the list position is also the index into that
		// array.
		int idx = info.position;
		LOG.warning("onContextItemSelected");
		File zip = new File(assetDir, assetNames[idx]);
		switch (item.getItemId()) {
			// Item ids are the string resource ids that onCreateContextMenu passed to menu.add.
			case R.string.delete_asset: {
				LOG.warning("delete asset " + zip.getAbsolutePath());
				DeleteDialogFragment dialog = DeleteDialogFragment.newInstance(zip.getAbsolutePath());
				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
				dialog.setTargetFragment(this, 0);
				return true;
			}
			case R.string.upload_asset: {
				Intent intent = new Intent(getActivity(), GoogleDriveUploadProductActivity.class);
				// Passes the path as the File gives it, assetDir joined with the folder name, not
				// the canonical path used for viewing.
				intent.putExtra("fileName", zip.getPath());
				startActivity(intent);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each item uses the same string resource as both id and title, which is what
		// onContextItemSelected switches on.
		menu.add(0, R.string.delete_asset, 0, R.string.delete_asset);
		menu.add(0, R.string.upload_asset, 0, R.string.upload_asset);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filelistmenu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.file_list, container, false);
		// Every view creation resets assetDir and creates the folder if absent; mkdirs simply
		// returns false when it already exists or can't be made.
		assetDir = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/local");
		assetDir.mkdirs();
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		File zip = new File(assetDir, assetNames[position]);
		try {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ContentListActivity.class);
			// getCanonicalPath can throw IOException, caught below, in which case no activity is
			// started.
			intent.putExtra("file", zip.getCanonicalPath());

			boolean viewOnly=false;
			// The host's intent type picks the extension: the pmd and vmd types ask for a file of
			// that kind, anything else opens view-only with an empty extension. For example, type
			// application/x-mmd-vmd gives ext .vmd and viewOnly false.
			if ("application/x-mmd-pmd".equals(getActivity().getIntent().getType())) {
				intent.putExtra("ext", ".pmd");
			}
			else if ("application/x-mmd-vmd".equals(getActivity().getIntent().getType())) {
				intent.putExtra("ext", ".vmd");
			}
			else {
				viewOnly = true;
				intent.putExtra("ext", "");
			}
			intent.putExtra("viewOnly", viewOnly);
			// Request code 1 is the value onActivityResult checks before forwarding a result.
			startActivityForResult(intent, 1);
		} catch (ZipException ex) {
			Logger.getLogger(FileListFragment2.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(FileListFragment2.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		// When StorageChecker.checkExternalStorage returns false, every options item is consumed
		// with no action.
		if (!StorageChecker.checkExternalStorage(getActivity(), false)) {
			return true;
		}

		switch (item.getItemId()) {
			case R.id.install_zip: {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ZipListActivity.class);
				startActivity(intent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up folders added or removed while another activity was in front.
		reloadList();
	}
}
