package jp.co.brisatro.mms.tinyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import com.jme3.app.state.AbstractAppState;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import info.alvorio.mms.assetmanager.DataLayerTest;
import info.alvorio.mms.assetmanager.MMSApplication;
import info.alvorio.mms.assetmanager.R;
import info.alvorio.mms.billingmanager.BillingContract;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The viewer as AssetListFragment and ParseDeepLinkActivity open it, run headless. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ARCHIVE = "content://info.alvorio.mms.storage/archive/mms2test/";
    static final String MODEL = ARCHIVE + "model/a.pmd";
    static final String MOTION = ARCHIVE + "motion/a.vmd";
    static final String MUSIC = ARCHIVE + "music/a.mp3";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainMT app;

    @Before
    public void installProduct() throws Exception {
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	assertTrue(((MMSApplication) RuntimeEnvironment.getApplication()).initDirs2());
	File dir = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product");
	dir.mkdirs();
	ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "mms2test.1.mmsprd")));
	zip.putNextEntry(new ZipEntry("model/a.pmd"));
	zip.write(pmd());
	zip.putNextEntry(new ZipEntry("motion/a.vmd"));
	zip.write(vmd());
	zip.close();
	ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(MUSIC)),
		new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void close() {
	if (controller != null) {
	    controller.pause().stop().destroy();
	}
    }

    /** A PMD with no mesh and the three bones the viewer looks up; the upper body is at y = 10. */
    static byte[] pmd() throws Exception {
	ByteBuffer b = ByteBuffer.allocate(283 + 14 + 3 * 39).order(ByteOrder.LITTLE_ENDIAN);
	b.put("Pmd".getBytes()).putFloat(1f).position(283);
	b.putInt(0).putInt(0).putInt(0).putShort((short) 3);
	String[] names = {"上半身", "頭", "左足首"};
	float[] ys = {10, 15, 1};
	for (int i = 0; i < 3; ++i) {
	    int p = b.position();
	    b.put(names[i].getBytes("Shift_JIS")).position(p + 20);
	    b.putShort((short) (i == 1 ? 0 : -1)).putShort((short) -1).put((byte) 0).putShort((short) 0);
	    b.putFloat(0).putFloat(ys[i]).putFloat(0);
	}
	return b.array();
    }

    /** A VMD moving the upper body from frame 0 to frame 60. */
    static byte[] vmd() throws Exception {
	ByteBuffer b = ByteBuffer.allocate(54 + 2 * 111).order(ByteOrder.LITTLE_ENDIAN);
	b.put("Vocaloid Motion Data 0002".getBytes()).position(50);
	b.putInt(2);
	for (int frame = 0; frame <= 60; frame += 60) {
	    int p = b.position();
	    b.put("上半身".getBytes("Shift_JIS")).position(p + 15);
	    b.putInt(frame).putFloat(0).putFloat(frame / 60f).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
	    b.position(p + 111);
	}
	return b.array();
    }

    static String config(String model) {
	return "{\"musicUri\":\"" + MUSIC + "\",\"modelMotionList\":[{\"modelUri\":\"" + model
		+ "\",\"motionUri\":\"" + MOTION + "\",\"location\":{\"x\":1,\"y\":0,\"z\":0}}]}";
    }

    void open(Intent intent) throws Exception {
	intent.setClassName("info.alvorio.mms.assetmanager", "jp.co.brisatro.mms.tinyar.MainActivity");
	controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
	activity = controller.get();
	app = activity.app;
	// The first task runs after simpleInitApp; the second after the scene it queued is built.
	on(null);
	on(null);
    }

    /** Runs the task on the engine thread between two frames. */
    @SuppressWarnings("unchecked")
    <T> T on(final Callable<T> task) throws Exception {
	return (T) app.enqueue(new Callable<Object[]>() {
	    public Object[] call() throws Exception {
		return new Object[] {task == null ? null : task.call()};
	    }
	}).get(20, TimeUnit.SECONDS)[0];
    }

    /** Sends the viewer a MotionEvent of pointers 0, 1.. at the given x, y pairs and waits until the engine has taken it. */
    void touch(int action, float... xy) throws Exception {
	MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
	MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
	for (int i = 0; i < properties.length; ++i) {
	    properties[i] = new MotionEvent.PointerProperties();
	    properties[i].id = i;
	    coords[i] = new MotionEvent.PointerCoords();
	    coords[i].x = xy[2 * i];
	    coords[i].y = xy[2 * i + 1];
	}
	time += 20;
	activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	frame();
    }

    /** Waits for the end of a whole frame begun after the call (a task may still run in the current frame). */
    void frame() throws Exception {
	final CountDownLatch rendered = new CountDownLatch(2);
	app.getStateManager().attach(new AbstractAppState() {
	    @Override
	    public void postRender() {
		rendered.countDown();
	    }
	});
	assertTrue(rendered.await(20, TimeUnit.SECONDS));
    }

    long time;

    @Test
    public void projectBuildsModelsAndMotionsAndPlaysWithMusic() throws Exception {
	open(new Intent(Intent.ACTION_VIEW).putExtra("config", config(MODEL)));
	assertEquals(1, app.getScene().getModels().length);
	assertEquals(new Vector3f(1, 0, 0), app.getScene().getModels()[0].getModel().getLocalTranslation());
	assertEquals(61, app.getScene().getFrameCount());
	assertEquals(-10f, app.getScene().getLocalTranslation().y, 0.001f);
	assertTrue(activity.player.isPlaying());
	controller.pause();
	// a scene built while the viewer is left (onEngineInitialized's setPlaying) keeps the music paused
	on(new Callable<Void>() {
	    public Void call() {
		app.setPlaying(true);
		return null;
	    }
	});
	assertFalse(activity.player.isPlaying());
	controller.resume();
	assertTrue(activity.player.isPlaying());
	Thread.sleep(300);
	assertTrue(on(new Callable<Integer>() {
	    public Integer call() {
		return app.getScene().getFrame();
	    }
	}) > 0);
    }

    @Test
    public void oneModelOpensFromItsArchiveUriInABoughtEncryptedPackage() throws Exception {
	File dir = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product");
	DataLayerTest.writeZip(new File(dir, "mms1enc.1.mmsprd"), "k1", "model/a.pmd", pmd());
	ContentValues v = new ContentValues();
	v.put("json", "[{\"productId\":\"mms1enc\",\"version\":\"1\",\"serialNo\":1,\"downloadKey\":\"d\","
		+ "\"extractKey\":\"k1\",\"defaultName\":\"e\",\"languages\":[]}]");
	RuntimeEnvironment.getApplication().getContentResolver().insert(BillingContract.billingUri, v);
	open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://info.alvorio.mms.storage/archive/mms1enc/model/a.pmd")));
	assertEquals(1, app.getScene().getModels().length);
	assertEquals(3, app.getScene().getModels()[0].getModel().getSkeleton().getBoneCount());
	assertNull(activity.player);
    }

    @Test
    public void dragTurnsPinchScalesAndEditModeMovesTheModel() throws Exception {
	open(new Intent(Intent.ACTION_VIEW).putExtra("config", config(MODEL)));
	Quaternion before = app.baseRotation.clone();
	touch(MotionEvent.ACTION_DOWN, 100, 100);
	touch(MotionEvent.ACTION_MOVE, 150, 100);
	assertTrue(!before.equals(app.baseRotation));
	touch(MotionEvent.ACTION_UP, 150, 100);

	// Pointer 1 moves away from pointer 0 (a pinch), then both move 50 px down (the camera pans 1 up).
	touch(MotionEvent.ACTION_DOWN, 100, 200);
	touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 400, 200);
	touch(MotionEvent.ACTION_MOVE, 100, 200, 500, 200);
	touch(MotionEvent.ACTION_MOVE, 100, 200, 600, 200);
	assertTrue(app.modelScale > 0.7f);
	touch(MotionEvent.ACTION_MOVE, 100, 250, 600, 250);
	assertEquals(new Vector3f(0, 1, 30), app.getCamera().getLocation());
	touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 250, 600, 250);
	touch(MotionEvent.ACTION_UP, 100, 250);

	activity.onOptionsItemSelected(new RoboMenuItem(R.id.viewer_edit));
	touch(MotionEvent.ACTION_DOWN, 100, 100);
	touch(MotionEvent.ACTION_MOVE, 200, 200);
	assertEquals(new Vector3f(2, 0, 1), app.getScene().getConfig().getMotions().get(0).getLocation());
	assertEquals(new Vector3f(2, 0, 1), app.getScene().getModels()[0].getModel().getLocalTranslation());
    }

    @Test
    public void sensorModeAlignsAndFollowsTheDevice() throws Exception {
	open(new Intent(Intent.ACTION_VIEW, Uri.parse(MODEL)));
	activity.onOptionsItemSelected(new RoboMenuItem(R.id.viewer_sensor));
	on(null);
	assertNull(app.orbitRotation);
	activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY),
		new float[] {0, 9.8f, 0}).build());
	activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR),
		new float[] {0, 0, 0.7071f, 0.7071f, 0}).build());
	frame();
	assertNotNull(app.orbitRotation);
	Quaternion device = app.readDeviceRotation(new Quaternion());
	Thread.sleep(500);
	Quaternion shown = on(new Callable<Quaternion>() {
	    public Quaternion call() {
		return app.modelNode.getLocalRotation().clone();
	    }
	});
	assertEquals(1f, Math.abs(device.dot(shown)), 0.01f);
    }

    @Test
    public void pauseResyncsToTheMusicAndSlowAddsTheProcessor() throws Exception {
	open(new Intent(Intent.ACTION_VIEW).putExtra("config", config(MODEL)));
	activity.onOptionsItemSelected(new RoboMenuItem(R.id.viewer_slow));
	on(null);
	assertTrue(app.getViewPort().getProcessors().contains(app.processor));
	activity.seekAudio(1500);
	shadowOf(Looper.getMainLooper()).idle();
	on(new Callable<Void>() {
	    public Void call() {
		app.getScene().setFrame(0);
		return null;
	    }
	});
	RoboMenuItem play = new RoboMenuItem(R.id.viewer_play);
	play.setCheckable(true);
	play.setChecked(true);
	activity.onOptionsItemSelected(play);
	on(null);
	assertTrue(!activity.player.isPlaying());
	assertEquals(45, (int) on(new Callable<Integer>() {
	    public Integer call() {
		return app.getScene().getFrame();
	    }
	}));
    }

    @Test
    public void snapshotWritesModelPngAndOpensSnapshotActivityWhoseProjectOpensAgain() throws Exception {
	open(new Intent(Intent.ACTION_VIEW, Uri.parse(MODEL)));
	activity.onOptionsItemSelected(new RoboMenuItem(R.id.viewer_snapshot));
	on(null);
	shadowOf(Looper.getMainLooper()).idle();
	Intent next = shadowOf(activity).getNextStartedActivity();
	assertEquals("info.alvorio.mms.assetmanager.SnapshotActivity", next.getComponent().getClassName());
	File pic = (File) next.getSerializableExtra("modelPic");
	assertEquals(new File(activity.getExternalCacheDir(), "model.png"), pic);
	assertTrue(pic.length() > 0);
	assertEquals(MODEL, new JSONObject(next.getStringExtra("config")).getJSONArray("modelMotionList")
		.getJSONObject(0).getString("modelUri"));
	close();
	open(new Intent(Intent.ACTION_VIEW).putExtra("config", next.getStringExtra("config")));
	assertEquals(1, app.getScene().getModels().length);
	assertNull(activity.player);
    }

    @Test
    public void skyAndOverlayAnimation() throws Exception {
	open(new Intent(Intent.ACTION_VIEW, Uri.parse(MODEL)));
	activity.onOptionsItemSelected(new RoboMenuItem(R.id.viewer_sky));
	on(null);
	assertSame(app.getRootNode(), app.sky.getParent());
	Menu menu = new PopupMenu(activity, null).getMenu();
	activity.onCreateOptionsMenu(menu);
	MenuItem overlay = menu.findItem(R.id.viewer_overlay);
	activity.onOptionsItemSelected(overlay);
	on(null);
	assertSame(app.getGuiNode(), app.overlayNode.getParent());
	assertNull(app.modelNode.getParent());
	activity.onOptionsItemSelected(overlay);
	on(null);
	assertSame(app.getRootNode(), app.modelNode.getParent());
    }

    @Test
    public void missingModelShowsTheError() throws Exception {
	open(new Intent(Intent.ACTION_VIEW).putExtra("config", config(ARCHIVE + "model/missing.pmd")));
	shadowOf(Looper.getMainLooper()).idle();
	AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
	assertNotNull(dialog);
	assertEquals("Error", shadowOf(dialog).getTitle().toString());
	assertEquals(0, app.getScene().getModels().length);
    }
}
