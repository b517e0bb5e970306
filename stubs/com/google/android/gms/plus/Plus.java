// Stand-in for Google Play services' Google+ entry points Plus.MomentsApi and Plus.AccountApi:
// moments are only logged, and the account is the one the sign-in stand-in connected.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.moments.Moment;

import java.util.logging.Logger;

public final class Plus {
	private static final Logger logger = Logger.getLogger(Plus.class.getName());

	public static final Moments MomentsApi = new Moments();
	public static final Account AccountApi = new Account();

	public static class Moments {
		public void write(GoogleApiClient client, Moment moment) {
			logger.info("moment " + moment + " for " + client.getAccountName());
		}
	}

	public static class Account {
		public String getAccountName(GoogleApiClient client) {
			return client.getAccountName();
		}
	}
}
