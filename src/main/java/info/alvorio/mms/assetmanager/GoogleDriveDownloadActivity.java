/*
 * Copies an asset from a Google Drive file into external storage. onCreate takes a Drive file ID
 * from the launch URI or shared text. If the product is already stored, it asks to confirm an
 * overwrite; otherwise it prepares a read-only Drive credential from the saved account. Sign-in
 * callbacks and activity results then call startDownload, which secures sign-in, an account and a
 * Drive service in turn before running DriveDownloadTask. startPending is kept across recreation
 * so the download does not start twice.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.moments.ItemScope;
import com.google.android.gms.plus.model.moments.Moment;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.billingmanager.StorageContract;

import java.util.Collections;
import java.util.logging.Logger;

/**
 * This activity download the asset from Google Drive to
 * the external storage.
 */
public class GoogleDriveDownloadActivity extends SherlockFragmentActivity
    implements OnConnectionFailedListener, SignInListener {
    static final Logger logger = Logger.getLogger(GoogleDriveDownloadActivity.class.getName());

    /**
     * Static, so a service built for one account stays with the class and is reused by later
     * instances, which then skip the account chooser.
     */
    static Drive driveService;
    GoogleAccountCredential credential;
    private AuthManager signInHelper;
    String fileId;
    String extraText;
    
    DriveDownloadTask downloadTask;
    
    /**
     * The root URL comes from the drive.server system property when it is set, else from the
     * library's default Drive endpoint.
     */
    private Drive buildDriveService(GoogleAccountCredential credential) {
        return new 
            Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
            .setRootUrl(System.getProperty("drive.server", Drive.DEFAULT_ROOT_URL))
            .build();
    }

    /**
     * Each unmet requirement starts the step that supplies it and returns, and that step's
     * callback or result calls back here. The order is: no client, do nothing; not connected, sign
     * in with request code 0; no Drive service, choose an account with code 1, which needs
     * credential.
     */
    void startDownload() {
        if(signInHelper.getClient() == null) {
            return;
        }
        if(! signInHelper.getClient().isConnected()) {
            signInHelper.signIn(0);
            return;
        }
        if(driveService == null) {
            startActivityForResult(credential.newChooseAccountIntent(), 1);
            return;
        }

        // Cleared before the task starts, so later connection callbacks do not start a second
        // download.
        startPending = false;
        downloadTask = new DriveDownloadTask(this);
        downloadTask.execute(null, null, null);
    }

    @Override
    public void onPlusConnectionFailed(GoogleApiClient result) {
        // Retries only while the download is still pending and a Drive service exists; otherwise
        // asks for an account with request code 1. While the overwrite question is open there is
        // no credential yet, and its OK button opens the chooser.
        if(credential == null) {
            return;
        }
        if(startPending && driveService != null) {
                startDownload();
        } else {
            startActivityForResult(credential.newChooseAccountIntent(), 1);
        }
    }

    @Override
    public void onSignedIn(GoogleApiClient client) {
        // Signed in: the pending download starts, unless the overwrite question is still open.
        if(startPending && credential != null) {
            startDownload();
        }
    }

    /**
     * Posts an add-type Google+ moment whose target is the Drive document link built from fileId;
     * nothing is posted while signed out.
     */
    void writeMoment(String name) {
        logger.info("write moment");
        if (signInHelper.isSignedIn()) {
            ItemScope itemScope = 
                    new ItemScope.Builder()
                    .setUrl("https://docs.google.com/file/d/" + fileId + "/edit?usp=sharing")
                    .build();
            Moment moment = new Moment.Builder()
                .setType("http://schemas.google.com/AddActivity")
                .setTarget(itemScope)
                .build();
            Plus.MomentsApi
                .write(signInHelper.getClient(), moment);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Request code 0 is the sign-in resolution, 1 the account chooser, and 2 a retry that
        // starts the download on OK and otherwise falls back to the chooser. A cancelled sign-in
        // or account choice finishes with RESULT_CANCELED.
        switch (requestCode) {
        case 0:
            signInHelper.handleActivityResult(requestCode, resultCode, data);
            if (resultCode != RESULT_OK) {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case 1:
            if (resultCode == RESULT_OK && data != null
                    && data.getExtras() != null) {
                final String accountName = data
                        .getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // The chosen account is saved, so the next launch builds the Drive service
                    // directly in onCreate.
                    PreferencesActivity.setGoogleAccount(this, accountName);
                    credential.setSelectedAccountName(accountName);
                    driveService = buildDriveService(credential);
                    startDownload();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                startDownload();
            } else {
                startActivityForResult(credential.newChooseAccountIntent(), 1);
            }
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info("onCreate " + savedInstanceState);
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        signInHelper = AuthManager.create(this, AuthScopes.DEFAULT);
        String text;
        // The data URI takes priority over EXTRA_TEXT from a share intent; with neither, the
        // activity cancels at once.
        if(getIntent().getData() != null) {
            text = getIntent().getData().toString();
        } else if(getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            logger.info("text = " + text);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        // Text from which no file ID can be extracted also cancels.
        fileId = AssetUtils.extractFileId(text);
        if(fileId == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        } 
        if(! StorageChecker.checkExternalStorage(this, true)) {
            setResult(RESULT_CANCELED);
            return;
        }
        Cursor cursor = null;
        try {
            // Drive assets are stored under productId gd_ plus the file ID, so file ID abc matches
            // productId gd_abc. Any matching row means the asset is already present.
            cursor = getContentResolver().query(StorageContract.productUri, 
                new String[]{"name"},
                "productId = ?", 
                new String[]{"gd_" + fileId}, 
                null);
            
            if(cursor.moveToFirst()) {
                OverwriteConfirmDialogFragment dialog = OverwriteConfirmDialogFragment.newInstance();
                // Returning here leaves credential null, and both connection callbacks check for
                // that before acting.
                dialog.show(getSupportFragmentManager(), "overwritedialog");                
                return;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        
        logger.info("fileId = " + fileId);
        // Read-only Drive scope, since this activity only downloads.
        credential =
            GoogleAccountCredential
                .usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
        String accountName = PreferencesActivity.getGoogleAccount(this);
        logger.info("accountName = " + accountName);
        // An empty saved account leaves driveService unchanged; if it is still null, startDownload
        // later opens the account chooser.
        if (accountName.length() != 0) {
            credential.setSelectedAccountName(accountName);
            driveService = buildDriveService(credential);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the flag saved below overrides the initial true and a download
        // that already started is not restarted.
        startPending  = savedInstanceState.getBoolean("startFlag");
    }

    /**
     * Stays true until startDownload launches the task.
     */
    private  boolean startPending = true;
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("startFlag", startPending);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking follows onStart and onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
