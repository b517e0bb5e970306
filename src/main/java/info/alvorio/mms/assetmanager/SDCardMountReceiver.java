/*
 * Ends the app's own process when storage is unmounted and the application's initDirs2 returns
 * false, logging a warning first.
 */
package info.alvorio.mms.assetmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDCardMountReceiver extends BroadcastReceiver {
	private static final Logger logger = Logger.getLogger(SDCardMountReceiver.class.getName());
	
	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info("onReceive action = " + intent.getAction());
        if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
        	// Only ACTION_MEDIA_UNMOUNTED is acted on; if initDirs2 returns true, the process
        	// keeps running.
        	if (!((MMSApplication)context.getApplicationContext()).initDirs2()) {
        		logger.log(Level.WARNING, "media unmounted.");
        		android.os.Process.killProcess(android.os.Process.myPid());
        	}
        }
	}

}
