/*
 * Turns an incoming link or a scene config into a chain of downloads, then opens the result in a
 * viewer. Either onCreate normalizes the link into an archive path and product id, or loadConfig
 * parses the config JSON and queues the archive of each model and motion; both fill productQueue.
 * onResume then calls launchNext, which starts one download at a time for result. onActivityResult
 * removes the finished head and may queue more ids from a returned config, and the next onResume
 * continues until the queue is empty. The link, queue, config and product id are saved and
 * restored across recreation.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.plus.PlusShare;

import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseDeepLinkActivity extends SherlockFragmentActivity {
	private static final Logger logger = Logger.getLogger(ParseDeepLinkActivity.class.getName());

	/**
	 * Content URI built from the link; while both this and configJson are null, onResume launches
	 * nothing.
	 */
	private Uri deepLinkUri;
	private String productId;
	/**
	 * Product ids still to install, head first; the head stays in place until its download reports
	 * RESULT_OK.
	 */
	private ArrayList<String> productQueue = new ArrayList<String>();
	private String configJson;

	boolean canHandle() {
		return true;
	}
	/**
	 * Acts only when the launching intent has a "config" extra. Each motion adds up to two ids,
	 * model then motion; an id whose extraction throws is skipped silently while the others are
	 * still queued.
	 */
	void loadConfig() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("config")) {
			configJson = intent.getStringExtra("config");
			logger.info("json = " + configJson);
			try {
				Scene scene = new Scene(new JSONObject(configJson));
				for (ModelMotion model : scene.getMotions()) {
					try {
						String id = AssetUtils.extractArchiveName(model.getModelUri());
						productQueue.add(id);
						logger.info("productId = " + id);
					} catch (Exception e) {
					}
					try {
						String id = AssetUtils.extractArchiveName(model.getMotionUri());
						productQueue.add(id);
						logger.info("productId = " + id);
					} catch (Exception e) {
					}
				}
			} catch (JSONException e) {
				Logger.getLogger(ParseDeepLinkActivity.class.getName()).log(Level.SEVERE, null, e);
				// Nothing is launched; the error dialog stays until OK.
				configJson = null;
				deepLinkUri = null;
				ErrorMessageDialogFragment.newInstance("Invalid file").show(getSupportFragmentManager(), "ErrorDialogFragment");
			}
		}
	}
	
	/**
	 * Installed heads are dropped inside the loop. The first missing product starts a download
	 * with request code 0 and returns, leaving its id at the head so onActivityResult can remove
	 * it. Only once the queue is empty do the link or config choose the viewer.
	 */
	void launchNext() {
		while (productQueue.size() != 0) {
			String productId = productQueue.get(0);
			logger.info("productId = " + productId);
			if (ProductManager.isProductInstalled(this, productId)) {
				productQueue.remove(0);
				continue;
			}
			else {
				Intent intent;
				// Drive ids carry a "gd_" prefix that is stripped, so "gd_abc" becomes
				// ".../file/d/abc".
				if (productId.startsWith("gd_")) {
					intent = new Intent(this, GoogleDriveDownloadActivity.class);
					intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId.substring("gd_".length())));
				} else if (productId.startsWith("photoProject")) {
					intent = new Intent(this, MMSStoreDownloadActivity.class);
					intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId));
				} else {
					intent = new Intent(this, MMSStoreDownloadActivity.class);
					intent.setData(Uri.parse("https://docs.google.com/file/d/" + productId));
				}
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, 0);
				return;
			}
		}
		
		// The link is lower-cased before the check, so ".PMD" also matches; a matching link takes
		// priority over a config.
		if (deepLinkUri != null && deepLinkUri.toString().toLowerCase().endsWith(".pmd")) {
			Intent intent = new Intent();
			intent.setClassName("info.alvorio.mms.assetmanager", "jp.co.brisatro.mms.tinyar.MainActivity");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(deepLinkUri);
			startActivity(intent);
			finish();
		} else if (configJson != null) {
			Intent intent = new Intent();
			intent.setClassName("info.alvorio.mms.assetmanager", "jp.co.brisatro.mms.tinyar.MainActivity");
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtra("config", configJson);
			startActivity(intent);
			finish();
		}
		else {
			// Reached by archive links that do not end in .pmd and carry no config: the product's
			// tab opens when an id exists, and the activity finishes either way.
			if (productId != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClass(this, MMSTabActivitySingleInstance.class);
				intent.putExtra("productId", productId);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android calls onActivityResult before onResume, so the head is removed before launchNext
		// runs again.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				productQueue.remove(0);
				// A returned config replaces the current one and appends its archives behind the
				// remaining queue, parsed the same way as in loadConfig.
				if (data != null && data.hasExtra("config")) {
					configJson = data.getStringExtra("config");
					try {
						Scene scene = new Scene(new JSONObject(configJson));
						for (ModelMotion model : scene.getMotions()) {
							try {
								String id = AssetUtils.extractArchiveName(model.getModelUri());
								productQueue.add(id);
								logger.info("productId = " + id);
							} catch (Exception e) {
							}
							try {
								String id = AssetUtils.extractArchiveName(model.getMotionUri());
								productQueue.add(id);
								logger.info("productId = " + id);
							} catch (Exception e) {
							}
						}
					} catch (JSONException e) {
						Logger.getLogger(ParseDeepLinkActivity.class.getName()).log(Level.SEVERE, null, e);
						configJson = null;
						deepLinkUri = null;
						ErrorMessageDialogFragment.newInstance("Invalid file").show(getSupportFragmentManager(), "ErrorDialogFragment");
					}
				}
			}
			else {
				// Any result other than RESULT_OK, such as a cancelled download, abandons the
				// whole chain.
				finish();
			}
			break;
		// Opens the viewer on the returned data only when the result is OK and data is present;
		// the activity finishes in every case.
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Intent intent = new Intent();
					intent.setClassName("info.alvorio.mms.assetmanager", "jp.co.brisatro.mms.tinyar.MainActivity");
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(data.getData());
					startActivity(intent);
				}
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate has already run by now, so the saved queue replaces whatever it queued; json
		// and productId are restored only if they were saved non-null.
		deepLinkUri = savedInstanceState.getParcelable("uri");
		productQueue = (ArrayList<String>) savedInstanceState.getSerializable("productList");
		if (savedInstanceState.containsKey("json")) {
			configJson = savedInstanceState.getString("json");
		}
		if (savedInstanceState.containsKey("productId")) {
			productId = savedInstanceState.getString("productId");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again after every download returns, which is what advances the queue.
		if (deepLinkUri != null || configJson != null) {
			if (canHandle()) {
				launchNext();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("uri", deepLinkUri);
		outState.putSerializable("productList", productQueue);
		if (configJson != null) {
			outState.putString("json", configJson);
		}
		if (productId != null) {
			outState.putString("productId", productId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light);
		super.onCreate(savedInstanceState);

		String path = "";
		logger.info("ParseDeepLinkActivity onCreate()");
		// A config intent's data URI becomes deepLinkUri, so a .pmd data URI is opened instead of
		// the config once the downloads finish.
		if (getIntent().hasExtra("config")) {
			deepLinkUri = getIntent().getData();
			loadConfig();
		}
		else {
		
			if ("com.google.android.apps.plus.VIEW_DEEP_LINK".equals(getIntent().getAction())) {
				String deepLinkId = PlusShare.getDeepLinkId(getIntent());
				logger.info("deepLinkId = " + deepLinkId);
				// "/photoProject/" is 14 characters, so "/photoProject/abc" becomes
				// "photoProjectabc".
				if (deepLinkId.startsWith("/photoProject/")) {
					path = "photoProject" + deepLinkId.substring(14); 
				} else if (deepLinkId.startsWith("/viewphoto/")) {
					String photoId = deepLinkId.substring(11); 
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://photo-viewer.example/photo.html?photoId="+photoId)));
					finish();
					return;
				} else {
					// Other ids lose their leading slash, so "/mms_x" becomes "mms_x".
					path = (deepLinkId.length() > 0) ? deepLinkId.substring(1) : deepLinkId;
				}
			} else {
				path = getIntent().getDataString();
				// Text after "/p/" is URL-decoded twice, so "mms%252Fx" becomes "mms%2Fx" and then
				// "mms/x"; if decoding throws, the undecoded text is kept.
				if (path.indexOf("/p/") >= 0) {
					path = path.substring(path.indexOf("/p/") + 3);
					try {
						path = Uri.decode(Uri.decode(path));
					} catch (Exception e) {
						Logger.getLogger(ParseDeepLinkActivity.class.getName()).log(Level.SEVERE, null, e);
					}
				} else if (path.startsWith("https://docs.google.com")) {
					// Drive links become "gd_" plus the file id taken from the full URL.
					path = "gd_" + AssetUtils.extractFileId(getIntent().getData().toString());
				} else if (path.startsWith("mmstp://mms/photoProject/")) {
					path = "photoProject" + path.substring(25); 
				}
				logger.info("path = " + path);

			}
			// The normalized path is sent as the analytics event label.
			EasyTracker.getTracker().sendEvent("deeplink", "other", path, 0l);
			// This branch takes any path starting with "mms", including unrewritten "mmstp" links.
			// Both archive branches set deepLinkUri and productId and queue the id, which lets
			// onResume start launchNext. photoProject paths use the path itself as the id.
			if (path.startsWith("gd_") || path.startsWith("mms")) {
				deepLinkUri = Uri.parse("content://info.alvorio.mms.storage/archive/" + path);
				productId = AssetUtils.extractArchiveName(deepLinkUri.toString());
				productQueue.add(productId);
				logger.info("uri = " + deepLinkUri.toString() + " productId = " + AssetUtils.extractArchiveName(deepLinkUri.toString()));
				if (!canHandle()) {
					Uri storeUri = Uri.parse("market://details?id=info.alvorio.mms.tinyar2");
					Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUri);
					startActivity(storeIntent);
				}
			} else if (path.startsWith("photoProject")) {
				deepLinkUri = Uri.parse("content://info.alvorio.mms.storage/archive/" + path);
				productId = path;
				productQueue.add(productId);
				if (!canHandle()) {
					Uri storeUri = Uri.parse("market://details?id=info.alvorio.mms.tinyar2");
					Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUri);
					startActivity(storeIntent);
				}
			} else {
				// Unrecognized paths leave both deepLinkUri and configJson null, so onResume never
				// launches anything.
				deepLinkUri = null;
				ErrorMessageDialogFragment.newInstance(getString(R.string.invalid_deeplink_error)).show(getSupportFragmentManager(), "errordialog");
			}
		}
	}
	
    @Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
