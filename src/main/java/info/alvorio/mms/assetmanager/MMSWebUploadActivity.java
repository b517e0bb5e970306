/*
 * Upload screen that hosts AssetListFragment3, passing it the launching intent's extras, and
 * manages Google sign-in from the action bar. When signed in, the menu offers Upload, which starts
 * MMSWebConnectService with cmd "uploadPhoto", plus sign-out. When signed out, the sign-in button
 * is shown as a custom action-bar view instead. Sign-in, connection failure and activity results
 * each rebuild the menu through invalidateOptionsMenu.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import app.server.DisconnectTask;

import java.util.logging.Logger;

public class MMSWebUploadActivity extends SherlockFragmentActivity implements
		GoogleApiClient.OnConnectionFailedListener, SignInListener {

	private static final Logger logger = Logger
			.getLogger(MMSWebUploadActivity.class.getName());
	
	protected AuthManager authManager;

	SignInButton signInButton;

	@Override
	public void onSignedIn(GoogleApiClient result) {
		logger.info("onSignedIn");
		invalidateOptionsMenu();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		logger.info("onConnectionFailed");
		invalidateOptionsMenu();
	}

	/**
	 * False when onCreate returned before creating authManager.
	 */
	public boolean isAuthenticated() {
		if (authManager == null) {
			return false;
		}
		return authManager.isSignedIn();
	}

	/**
	 * Request code 0 matches signIn(0) and is handed to authManager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		logger.info("onActivityResult " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			authManager.onActivityResult(requestCode, resultCode, intent);
			break;
		default:
			break;
		}
		invalidateOptionsMenu();
	}
	/**
	 * The fragment is added only on a fresh start, because on recreation the fragment manager
	 * restores it. If the storage check fails, authManager is never created and the menu shows no
	 * sign-in controls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.setTheme(R.style.Theme_Sherlock_Light);

		super.onCreate(savedInstanceState);

		if (!StorageChecker.checkExternalStorage(this, true)) {
			return;
		}

		if (savedInstanceState == null) {
			AssetListFragment3 fg = new AssetListFragment3();
			fg.setArguments(getIntent().getExtras());
			
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fg).commit();
		}

		this.authManager = AuthManager.create(this, AuthScopes.DEFAULT);
		// The button is inflated without a parent and attached only by onCreateOptionsMenu when
		// signed out.
		signInButton = (SignInButton) getLayoutInflater().inflate(R.layout.sign_in_button, null);
		signInButton.setOnClickListener(new UploadClickListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The custom view is switched off first so the sign-in button goes away once signed in.
		getSupportActionBar().setDisplayShowCustomEnabled(false);

		if (authManager != null) {
			if (isAuthenticated()) {
				logger.info("onCreateOptionsMenu isAuthenticated true");
				menu.add(0, 6, 0, "Upload").setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(
						0,
						1,
						0,
						getString(R.string.sign_out_menu_title)).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				logger.info("onCreateOptionsMenu isAuthenticated false");

				// show the sign-in button in the action bar instead of a menu item
				final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.RIGHT);
				getSupportActionBar().setCustomView(signInButton, layoutParams);
				getSupportActionBar().setDisplayShowCustomEnabled(true);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			authManager.signOut();
			invalidateOptionsMenu();
			return true;
		case 2:
			authManager.signIn(0);
			return true;
		case 5: {
			new DisconnectTask(this, authManager, "Disconnect",
					"Disconnecting...").execute("");
			return true;
		}

		case 6: {
			Intent intent = new Intent(this, MMSWebConnectService.class);
			// The service reads the queued photos itself, so the intent carries only the command.
			intent.putExtra("cmd", "uploadPhoto");

			startService(intent);
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// analytics activity tracking
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Paired with activityStart in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
	}
}
