/*
 * Gets the user signed in and a Drive service built for a chosen Google account, then asks for a
 * product name for the folder given by the fileName extra. startUpload is the single gate: each
 * missing step (API client, sign-in, Drive service) starts its own activity and returns, and
 * onActivityResult, onSignedIn and onPlusConnectionFailed call startUpload again until every gate
 * passes. The startPending flag records that the upload is still wanted and survives recreation.
 * uploadFile hands the work to UploadProductTask, and writePlusMoment posts a Plus moment pointing
 * at the uploaded file.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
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

import java.io.File;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * This activity uploads a local asset folder to Google Drive as a product, the twin of
 * GoogleDriveUploadConfigActivity.
 */
public class GoogleDriveUploadProductActivity extends SherlockFragmentActivity
    implements OnConnectionFailedListener, SignInListener {
    static final Logger logger = Logger.getLogger(GoogleDriveUploadProductActivity.class.getName());

    /**
     * Static, so a service built for one account stays in use by later instances of this activity
     * until an account is chosen again.
     */
    static Drive driveService;
    GoogleAccountCredential credential;
    private AuthManager signInHelper;

    /** The folder to upload. */
    String fileName;
    /** The product name, used as the Drive file title. */
    String accountName;
    boolean share;
    String fileId;

    private Drive buildDriveService(GoogleAccountCredential credential) {
        // The root URL comes from the system property drive.server when set, otherwise the library
        // default.
        return new 
            Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
            .setRootUrl(System.getProperty("drive.server", Drive.DEFAULT_ROOT_URL))
            .build();
    }

    void startUpload() {
        // Without a client nothing can proceed; startPending stays true, so a later callback can
        // retry.
        if(signInHelper.getClient() == null) {
            return;
        }
        if(! signInHelper.isSignedIn()) {
            signInHelper.signIn(0);
            return;
        }
        if(driveService == null) {
            startActivityForResult(credential.newChooseAccountIntent(), 1);
            return;
        }
        // Cleared before the name dialog opens so later sign-in callbacks don't open it a second
        // time.
        startPending = false;
        // The dialog proposes the last path component of the folder, e.g. a/b/chairs gives chairs.
        ProductNameDialogFragment dialog = ProductNameDialogFragment.newInstance(new File(fileName).getName(), false);
        dialog.show(getSupportFragmentManager(), "inputNameDialog");
    }

    void uploadFile() {
        new UploadProductTask(this).execute();
    }

    @Override
    public void onPlusConnectionFailed(GoogleApiClient result) {
        // A failed Plus connection doesn't stop a pending upload when Drive is already set up;
        // otherwise the account chooser is offered.
        if(startPending && driveService != null) {
                startUpload();
        } else {
            startActivityForResult(credential.newChooseAccountIntent(), 1);
        }
    }

    @Override
    public void onSignedIn(GoogleApiClient client) {
        if(startPending) {
            startUpload();
        }
    }

    void writePlusMoment(String name) {
        logger.info("write moment " + name);
        // Posts nothing when not signed in; fileId must already hold the uploaded file's id, since
        // the target URL is built from it.
        if (signInHelper.isSignedIn()) {
            ItemScope itemScope = 
                    new ItemScope.Builder()
                    .setUrl("https://docs.google.com/file/d/" + fileId + "/edit?usp=sharing")
                    .build();
            Moment moment = new Moment.Builder()
                .setType("http://schemas.google.com/CreateActivity")
                .setTarget(itemScope)
                .build();
            Plus.MomentsApi
                .write(signInHelper.getClient(), moment);
        }
    }

    /**
     * Request codes: 0 sign-in, 1 account chooser, 2 reruns startUpload on success or reopens the
     * chooser. Cancelling 0 or 1 finishes with RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:
            signInHelper.handleActivityResult(requestCode, resultCode, data);
            if (resultCode != RESULT_OK) {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case 1:
            // The result data may be null, hence the check before reading the account name.
            final String chosen = data == null ? null : data
                    .getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
            if (resultCode == RESULT_OK && chosen != null) {
                // Storing the account lets the next onCreate build the Drive service without the
                // chooser.
                PreferencesActivity.setGoogleAccount(this, chosen);
                credential.setSelectedAccountName(chosen);
                driveService = buildDriveService(credential);
                startUpload();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                startUpload();
            } else {
                startActivityForResult(credential.newChooseAccountIntent(), 1);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to apply to the views.
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        fileName = getIntent().getStringExtra("fileName");
        signInHelper = AuthManager.create(this, AuthScopes.DEFAULT);
        // Without a folder there is nothing to upload, so the activity ends cancelled.
        if (fileName == null) {
            logger.info("fileName == null");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        credential =
            GoogleAccountCredential
                .usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
        String googleAccount = PreferencesActivity.getGoogleAccount(this);
        logger.info("accountName = " + googleAccount);
        // A non-empty stored account skips the chooser, and the Drive service is built right away.
        if (googleAccount.length() != 0) {
            credential.setSelectedAccountName(googleAccount);
            driveService = buildDriveService(credential);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores startPending so a recreated activity still continues the upload after sign-in.
        startPending  = savedInstanceState.getBoolean("startFlag");
    }

    /**
     * True until startUpload passes its gates; saved across recreation under the key startFlag.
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
        // Pairs with activityStop in onStop, so analytics track the visible lifetime of the
        // screen.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
