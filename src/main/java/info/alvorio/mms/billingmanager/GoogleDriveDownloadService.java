/*
 * IntentService that reads a "fileId" string extra from each non-null intent on its worker thread
 * and logs any exception raised there as a warning.
 */
package info.alvorio.mms.billingmanager;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleDriveDownloadService extends IntentService {

    private static final Logger logger = Logger.getLogger(GoogleDriveDownloadService.class.getName());
    Handler handler;

    public GoogleDriveDownloadService() {
        super("GoogleDriveDownloadService");
    }
 	    @Override
	    public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler posts to the main looper from the
		// worker thread.
		handler = new Handler();
	    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
		String fileId = intent.getStringExtra("fileId");
            } catch (Exception e) {
                logger.log(Level.WARNING, "network error", e);
            }
        }
    }
}
