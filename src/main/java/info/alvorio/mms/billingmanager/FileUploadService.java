/*
 * IntentService named fileUploadService whose handler throws UnsupportedOperationException for
 * every intent it receives.
 */
package info.alvorio.mms.billingmanager;

import android.app.IntentService;
import android.content.Intent;

public class FileUploadService extends IntentService {

    public FileUploadService() {
        super("fileUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	    throw new UnsupportedOperationException("Not supported yet.");
    }
}
