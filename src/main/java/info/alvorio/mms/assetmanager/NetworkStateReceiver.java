/*
 * Reads the networkInfo extra of a received broadcast and only logs it: one line when the extra is
 * present and another when that network is not connected. It changes no state.
 */
package info.alvorio.mms.assetmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import java.util.logging.Logger;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static final Logger logger = Logger
			.getLogger(NetworkStateReceiver.class.getName());

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo netInfo = intent
				.getParcelableExtra("networkInfo");

		if (netInfo != null) {
			logger.info("network info true");
			if (!netInfo.isConnected()) {
				logger.info("network info false");
			}
		}
	}

}
