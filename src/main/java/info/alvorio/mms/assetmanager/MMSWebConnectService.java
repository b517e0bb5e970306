/*
 * Background worker that uploads queued photos to the server. A "uploadPhoto" command reads every
 * row of the photo upload table in _id order and posts an ongoing notification. For each row it
 * logs in with that row's account, uploads the photo and deletes the row. The first failure stops
 * the run, discards the ServerClient so the next command builds a fresh one, and leaves the failed
 * and later rows queued under an error notification. A fully drained queue cancels the
 * notification.
 */
package info.alvorio.mms.assetmanager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.server.LoginException;
import app.server.ServerClient;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMSWebConnectService extends IntentService {

	private static final Logger logger = Logger
			.getLogger(MMSWebConnectService.class.getName());

	/**
	 * Created lazily by uploadPhotos and reused across commands until a failure or onDestroy
	 * resets it and sets it to null.
	 */
	ServerClient uploader;

	Notification notification;
	NotificationManager notificationManager;

	public MMSWebConnectService() {
		super("MMSWebUploadService");
	}

	/**
	 * Session update, login and upload run in that order for every photo. Any exception is logged
	 * and becomes false, which uploadPhotos treats as a signal to stop.
	 */
	private boolean uploadPhoto(String userName, Uri uri, String description,
			String configJson) {

		try {
			uploader.updateSession(this, userName);
			uploader.login(this);

			uploader.uploadPhoto(this, uri, description, configJson);

			return true;

		} catch (LoginException ex) {
			Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IOException ex) {
			Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (Exception ex) {
			Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}

		return false;

	}

	protected void uploadPhotos(final Intent intent) {

		logger.info("MMSWebUploadService uploadPhoto start");

		if (uploader == null) {
			uploader = new ServerClient();
		}

		Context context = getApplicationContext();

		Intent notificationIntent = new Intent(this, MMSWebUploadActivity.class);

		// Tapping the notification opens MMSWebUploadActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent, 0);

		Cursor c = null;

		try {
			c = getContentResolver()
					.query(MMSConfigProvider.PHOTO_UPLOAD_URI,
							new String[] { "_id", "uri", "description",
									"config", "accountName" }, "", null, "_id");
			// With no rows, nothing is posted and any notification left from an earlier run is
			// removed.
			c.moveToFirst();
			if (c.getCount() == 0) {
				notificationManager.cancel(MMSApplication.UPLOAD_NOTIFICATION_ID);
				return;
			}

			logger.info("c.getCount() = " + c.getCount());

			// Built once per service instance and then reused; FLAG_ONGOING_EVENT keeps the user
			// from dismissing it during the upload.
			if (notification == null) {

				long when = System.currentTimeMillis();

				String tickerText = "Uploading a photo";

				notification = new Notification(R.drawable.smartgirl,
						tickerText, when);

				notification.flags = Notification.FLAG_ONGOING_EVENT;
			}
			// Posted on every run, so a later command shows its progress again.
			setLatestEventInfo(notification, context, "Uploading a photo",
					"Uploading a photo to MMSWeb.", contentIntent);

			notificationManager.notify(MMSApplication.UPLOAD_NOTIFICATION_ID,
					notification);

			// Column indexes follow the projection: 0 _id, 1 uri, 2 description, 3 config, 4
			// accountName. The cursor advances only after a success.
			for (int i = 0; i < c.getCount(); i++) {
				logger.info("uri = " + c.getString(1));

				Uri uri = Uri.parse(c.getString(1));
				String description = c.getString(2);
				String configJson = c.getString(3);

				if (uploadPhoto(c.getString(4), uri, description, configJson)) {
					// Each row is deleted as soon as its upload succeeds, so a later failure in
					// the same run does not send it again.
					getContentResolver().delete(
							MMSConfigProvider.PHOTO_UPLOAD_URI,
							"_id = ?",
							new String[] { "" + c.getLong(0) });
					c.moveToNext();
				} else {
					uploader.reset();
					uploader = null;

					setLatestEventInfo(notification, context,
							"Uploading a photo", "Upload error.",
							contentIntent);
					notificationManager.notify(MMSApplication.UPLOAD_NOTIFICATION_ID,
							notification);

					return;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		logger.info("notification cancel");

		// Reached only when every queued row uploaded.
		notificationManager.cancel(MMSApplication.UPLOAD_NOTIFICATION_ID);

	}

	/**
	 * Notification.setLatestEventInfo, gone from the platform: sets the title, text and tap intent.
	 */
	private static void setLatestEventInfo(Notification notification, Context context,
			CharSequence title, CharSequence text, PendingIntent intent) {
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = intent;
	}

	/**
	 * notificationManager must exist before onHandleIntent, which uses it on both the empty and
	 * the non-empty path.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();

		if (uploader != null) {
			uploader.reset();
			uploader = null;
		}
	}

	/**
	 * Only cmd "uploadPhoto" does any work; a missing cmd or any other value leaves the queue
	 * untouched.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getStringExtra("cmd") != null) {

			if (intent.getStringExtra("cmd").equals("uploadPhoto")) {
				uploadPhotos(intent);

			} else if (intent.getStringExtra("cmd").equals("syncLicense")) {
			} else if (intent.getStringExtra("cmd").equals("syncLicense")) {
			}

		}
	}
}
