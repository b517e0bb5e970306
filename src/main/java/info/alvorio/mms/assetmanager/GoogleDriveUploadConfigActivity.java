/*
 * Uploads a scene configuration, passed as JSON in the config extra, to Google Drive. onCreate
 * rewrites the scene so that only references into the storage provider remain, then prepares a
 * full-access Drive credential from the saved account. Sign-in callbacks and activity results call
 * startUpload, which secures sign-in, an account and a Drive service in turn. It then takes the
 * file name from the name extra or from ConfigNameDialogFragment. uploadAs stores that name and
 * runs UploadConfigTask. startPending is saved and restored so a recreated activity does not
 * reopen the flow.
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

import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;

import java.util.Collections;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity upload the configuration file to
 * Google Drive.
 */
public class GoogleDriveUploadConfigActivity extends SherlockFragmentActivity
    implements OnConnectionFailedListener, SignInListener {
    static final Logger logger = Logger.getLogger(GoogleDriveUploadConfigActivity.class.getName());

    /**
     * Static: a service built by an earlier instance is reused, which lets startUpload skip the
     * account chooser.
     */
    static Drive driveService;
    GoogleAccountCredential credential;
    private AuthManager signInHelper;
    
    String config;
    String fileId;
    String name;
    
    private Drive buildDriveService(GoogleAccountCredential credential) {
        return new 
            Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
            .setRootUrl(System.getProperty("drive.server", Drive.DEFAULT_ROOT_URL))
            .build();
    }

    /**
     * The sign-in check uses isSignedIn; each missing step is started and the method returns until
     * that step's callback or activity result comes back here.
     */
    void startUpload() {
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
        // Cleared before the name is chosen, so no later connection callback starts the upload
        // flow again.
        startPending = false;
        // A name extra from the caller bypasses the naming dialog.
        if(getIntent().hasExtra("name")) {
            uploadAs(getIntent().getStringExtra("name"));
        } else {
            ConfigNameDialogFragment dialog = ConfigNameDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "inputNameDialog");
        }
    }

    /**
     * Retries only while an upload is pending and a Drive service exists; otherwise it asks for an
     * account with request code 1.
     */
    @Override
    public void onPlusConnectionFailed(GoogleApiClient result) {
        if(startPending && driveService != null) {
                startUpload();
        } else {
            startActivityForResult(credential.newChooseAccountIntent(), 1);
        }
    }

    @Override
    public void onSignedIn(GoogleApiClient client) {
        // Signed in: the pending upload starts.
        if(startPending) {
            startUpload();
        }
    }

    /**
     * Posts a create-type Google+ moment pointing at the Drive document for fileId, so fileId must
     * be set before the call; nothing is posted while signed out.
     */
    void writeMoment(String name) {
        logger.info("write moment");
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
     * A null URI counts as outside the provider; only strings carrying the storage provider's
     * content-URI prefix pass.
     */
    boolean isStorageUri(String uri) {
        return uri != null && uri.startsWith(
                "content://info.alvorio.mms.storage");
    }
    
    /**
     * The name is kept in the field before UploadConfigTask is started with this activity.
     */
    void uploadAs(String newName) {
        this.name = newName; 
        new UploadConfigTask(this).execute();
    }
    
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // super is called first. Request code 0 is the sign-in resolution, 1 the account chooser,
        // and 2 a retry that starts the upload on OK and otherwise opens the chooser.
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
            if (resultCode == RESULT_OK && data != null
                    && data.getExtras() != null) {
                final String accountName = data
                        .getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // Saving the account lets later launches build the Drive service in onCreate.
                    PreferencesActivity.setGoogleAccount(this, accountName);
                    credential.setSelectedAccountName(accountName);
                    driveService = buildDriveService(credential);
                    startUpload();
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
                startUpload();
            } else {
                startActivityForResult(credential.newChooseAccountIntent(), 1);
            }
            break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        config = getIntent().getStringExtra("config");
        signInHelper = AuthManager.create(this, AuthScopes.DEFAULT);
        if (config == null) {
            logger.info("config == null");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        try {
            // Drop references that do not point into the storage provider.
            Scene scene = new Scene(new JSONObject(config));
            // Walks backwards so that removing a motion does not shift indices still to visit;
            // with three motions, removing index 1 leaves index 0 next. A motion whose model is
            // outside the provider is removed. One whose model is inside but whose motion file is
            // outside keeps the model with an empty motion URI.
            for(int i = scene.getMotions().size() - 1; i >= 0; i--) {
                ModelMotion modelMotion = scene.getMotions().get(i);
                if(! isStorageUri(modelMotion.getModelUri())) {
                    scene.removeMotion(modelMotion);
                } else {
                    if(! isStorageUri(modelMotion.getMotionUri())) {
                        modelMotion.setMotionUri("");
                    }
                }
            }
            // Music outside the provider is cleared to an empty string rather than removed.
            if(! isStorageUri(scene.getMusicUri())) {
                scene.setMusicUri("");
            }
            
            // config is replaced by the filtered scene's JSON.
            config = scene.toJson().toString();
            
        } catch (JSONException e) {
            // Malformed JSON cancels and finishes the activity.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        if(config != null) {
            logger.info("config = " + config);
            // Full Drive scope, since creating files needs more than read-only access.
            credential =
                GoogleAccountCredential
                    .usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
            String accountName = PreferencesActivity.getGoogleAccount(this);
            logger.info("accountName = " + accountName);
            // An empty saved account defers the account choice to startUpload.
            if (accountName.length() != 0) {
                credential.setSelectedAccountName(accountName);
                driveService = buildDriveService(credential);
            }
        } else {
            logger.info("config == null");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        startPending  = savedInstanceState.getBoolean("startFlag");
    }

    /**
     * Stays true until startUpload clears it; restored from startFlag after recreation.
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
