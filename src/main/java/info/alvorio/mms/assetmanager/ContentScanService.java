/*
 * Runs as an IntentService on a worker thread named ContentScanService; each delivered intent is
 * received and no work is done with it.
 */
package info.alvorio.mms.assetmanager;

import android.app.IntentService;
import android.content.Intent;

public class ContentScanService extends IntentService {

    public ContentScanService() {
        super("ContentScanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

}
