/*
 * Static helpers: package version lookups through PackageManager, turning a stack trace into text,
 * free space on external storage, and string slicing of paths around the markers file/d/ and
 * archive/. PRODUCT_DIR is a fixed folder under external storage.
 */
package info.alvorio.mms.assetmanager.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtils {

	private static final Logger LOG = Logger.getLogger(AssetUtils.class.getName());
	public static final File PRODUCT_DIR = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product");

	public static int getVersionCode(Context context,String packageName) {
		// Returns the installed versionCode, or -1 when any step throws, for example when the
		// package is not installed.
		int versionCode = -1;
		try {
			PackageManager pm=context.getPackageManager();
			pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;
			LOG.info(packageName + " versionCode = " + versionCode);
		} catch (Exception ex) {
			versionCode = -1;
		}
		return versionCode;
	}
	// True when the package is installed with a version code lower than checkCode.
	public static boolean isVersionBelow(Context context,String packageName,int checkCode) {
		int versionCode = -1;
		try {
			PackageManager pm=context.getPackageManager();
			pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;
			LOG.info(packageName + " versionCode = " + versionCode);
		} catch (Exception ex) {
			// A missing package counts as not below, so callers get false rather than true when it
			// isn't installed.
			return false;
		}
		return versionCode<checkCode;
	}
	/**
	 * Returns the stack trace of the given throwable as a string.
	 * @param e
	 * @return
	 */
	public static String stackTraceToString(Throwable e) {
		PrintStream ps = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ps = new PrintStream(out, false, "UTF-8");
			e.printStackTrace(ps);
			// Closing before toString flushes the PrintStream into the byte buffer so the text is
			// complete.
			ps.close();
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			LOG.log(Level.SEVERE, null, ex);
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		// Reached only when UTF-8 is rejected as an encoding name.
		return "Error";
	}

	public static long getFreeSpace() {
		long freeSpace = -1;
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Casting the block size to long before multiplying keeps the product from overflowing
			// int: 2,000,000 blocks of 4096 bytes is about 8.2e9, far beyond int range. Any
			// failure leaves -1.
			freeSpace = stat.getAvailableBlocks() * (long) stat.getBlockSize();
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "freeSpace", ex);
		}
		return freeSpace;
	}

	public static String extractFileId(String path) {
		try {
			// Takes the text after the first file/d/ up to the next slash, so a/file/d/abc123/view
			// gives abc123. Without the marker indexOf gives -1 and start becomes 6, so the path
			// just loses its first six characters; a shorter or null path lands in the catch and
			// returns null.
			int start = path.indexOf("file/d/") + 7;
			String fileId = path.substring(start);
			int end = fileId.indexOf('/');
			if (end >= 0) {
				fileId = fileId.substring(0, end); // Path の / で区切る.
			}
			return fileId;
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "path error " + path, ex);
			return null;
		}
	}

	public static String extractArchiveName(String path) {
		// Returns the segment right after the first archive/ up to the next slash, so
		// x/archive/pack/a.pmd gives pack; without the marker it throws IllegalArgumentException
		// carrying the path.
		final int aIdx = path.indexOf("archive/");
		if (aIdx >= 0) {
			path = path.substring(aIdx + 8);
			int fIdx = path.indexOf('/');
			if (fIdx >= 0) {
				path = path.substring(0, fIdx);
			}
			return path;
		}
		throw new IllegalArgumentException(path);
	}
	public static String extractArchivePath(String path) {
		// Same marker search but keeps everything after it, so x/archive/pack/a.pmd gives
		// pack/a.pmd.
		final int aIdx = path.indexOf("archive/");
		if (aIdx >= 0) {
			return path.substring(aIdx + 8);
		}
		throw new IllegalArgumentException(path);
	}
}
