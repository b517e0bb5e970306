package info.alvorio.mms.assetmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import info.alvorio.mms.assetmanager.common.ConfigColumns;

@RunWith(RobolectricTestRunner.class)
public class MMSConfigProviderTest {
	@Test
	public void projectsQueryAnswersWithTheDefaultProject() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MMSApplication app = (MMSApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.initDirs2());
		Cursor c = app.getContentResolver().query(ConfigColumns.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("default", c.getString(c.getColumnIndexOrThrow("config_name")));
		c.close();
	}
}
