/*
 * Glues the Android lifecycle to the MainMT engine. onCreate reads the scene, prepares an optional
 * looping MediaPlayer and starts the engine; the engine calls back onEngineInitialized and
 * receives all scene work as Callables through enqueue, while menus and sensors run on the UI
 * thread. Sensor readings reach the engine through the public rotation and gravity fields and
 * their ready flags, and the suspended flag keeps audio paused while the activity is in the
 * background.
 */
package jp.co.brisatro.mms.tinyar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jme3.input.android.AndroidTouchInput;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import info.alvorio.mms.assetmanager.R;
import info.alvorio.mms.assetmanager.common.ConfigColumns;
import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The viewer screen. It shows the scene of a VIEW intent (a project as the "config" extra, or one
 * model or motion as an archive URI) in MainMT, plays its music, feeds the device rotation in AR
 * mode, and hands snapshots to SnapshotActivity.
 */
public class MainActivity extends Activity implements SensorEventListener {

    static final Logger logger = Logger.getLogger(MainActivity.class.getName());

    /** Device rotation, row-major 4x4; also the lock its writer and MainMT share. */
    public final float[] rotationMatrix = new float[16];
    /**
     * The last gravity vector, overwritten on each gravity event; meaningful only once
     * gravityReady is true.
     */
    public final float[] gravity = new float[3];
    /**
     * Set true by the first reading after setSensorMode clears them; volatile because the engine
     * thread reads them.
     */
    public volatile boolean sensorReady = false;
    public volatile boolean gravityReady = false;

    MainMT app;
    Scene scene;
    MediaPlayer player;
    boolean sensorMode = false;
    /**
     * Starts true, so audio cannot play before the first onResume.
     */
    volatile boolean suspended = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Published before the engine starts, so the asset locators can reach this activity through
	// JmeSystem.
	JmeSystem.setActivity(this);
	// Identity until the rotation sensor reports, so readers get a neutral rotation.
	android.opengl.Matrix.setIdentityM(rotationMatrix, 0);
	try {
	    scene = readScene(getIntent());
	} catch (JSONException e) {
	    showError("Error", "invalid config", e, true);
	    return;
	}
	// Without a music URI no player is made, and hasAudio stays false for the whole run.
	if (scene.getMusicUri().length() > 0) {
	    try {
		player = new MediaPlayer();
		player.setDataSource(this, Uri.parse(scene.getMusicUri()));
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
			// Playback loops: the music and the scene start over together.
			seekAudio(0);
			resumeAudio();
			// The frame reset is handed to the engine thread, like every other scene access in
			// this class.
			app.enqueue(new Callable<Void>() {
			    public Void call() {
				app.getScene().setFrame(0);
				return null;
			    }
			});
		    }
		});
		// prepare blocks until the source is ready; any failure releases the half-built player,
		// and the viewer runs without music.
		player.prepare();
	    } catch (Exception e) {
		logger.log(Level.WARNING, "music " + scene.getMusicUri(), e);
		player.release();
		player = null;
	    }
	}
	app = new MainMT();
	AppSettings settings = new AppSettings(true);
	settings.setFrameRate(30);
	app.setSettings(settings);
	app.setShowSettings(false);
	// jME takes a custom context only for Display; this one runs headless and has the touch input.
	settings.setCustomRenderer(AndroidTouchInput.OGLESContext.class);
	app.start(JmeContext.Type.Display);
	((AndroidTouchInput.OGLESContext) app.getContext()).touchInput.setView(getWindow().getDecorView());
    }

    /**
     * The scene of a VIEW intent: the "config" extra, else one model (.pmd) shown alone, or one
     * motion (.vmd) played by the models of the default project. Those two have no music: an empty
     * musicUri, which Scene's JSON keeps.
     */
    Scene readScene(Intent intent) throws JSONException {
	// The extra wins over the intent data, which is read only when there is no config.
	String config = intent.getStringExtra("config");
	if (config != null) {
	    return new Scene(new JSONObject(config));
	}
	String uri = intent.getData().toString();
	if (uri.endsWith(".vmd")) {
	    Scene scene = defaultScene();
	    scene.setMusicUri("");
	    for (ModelMotion motion : scene.getMotions()) {
		// Every model of the default project gets the same motion.
		motion.setMotionUri(uri);
	    }
	    return scene;
	}
	List<ModelMotion> motions = new ArrayList<ModelMotion>();
	// The model alone with a null motion URI, so SceneModel loads no motion and the scene has a
	// single frame.
	motions.add(new ModelMotion(uri, null));
	return new Scene("", motions);
    }

    Scene defaultScene() throws JSONException {
	Cursor c = getContentResolver().query(ConfigColumns.CONTENT_URI, new String[] {"config_data"},
		"config_name = ?", new String[] {"default"}, null);
	try {
	    // Reads the first row of the config named default as the project JSON.
	    c.moveToFirst();
	    return new Scene(new JSONObject(c.getString(0)));
	} finally {
	    c.close();
	}
    }

    /** Called by MainMT on its thread once the engine is up; the scene is built on the next frame. */
    public void onEngineInitialized() {
	app.enqueue(new Callable<Void>() {
	    public Void call() {
		try {
		    // The scene is built on the engine thread, keeping all scene changes there; any
		    // exception goes to handleError with its message.
		    app.getScene().setConfig(scene);
		    app.updateScene();
		    app.setPlaying(true);
		} catch (Exception e) {
		    app.handleError(e.getMessage(), e);
		}
		return null;
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();
	suspended = false;
	if (sensorMode) {
	    registerSensors();
	}
	// Audio resumes only while the engine is active; suspended was cleared just above, and
	// resumeAudio requires that.
	if (hasAudio() && app.active) {
	    resumeAudio();
	}
    }

    @Override
    protected void onPause() {
	// Set before pausing, so a completion callback or an engine call cannot restart the player
	// while paused.
	suspended = true;
	pauseAudio();
	((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
	super.onPause();
    }

    @Override
    protected void onDestroy() {
	if (app != null) {
	    app.stop();
	}
	if (player != null) {
	    player.release();
	    player = null;
	}
	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.viewer_menu, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	// The wanted state is the inverse of the current check mark, read before the toggle below; for
	// items that are not checkable the mark never changes.
	final boolean on = !item.isChecked();
	if (item.isCheckable()) {
	    item.setChecked(on);
	}
	switch (item.getItemId()) {
	case R.id.viewer_play:
	    // Engine state is changed only inside enqueued Callables, which run on the engine thread;
	    // on is final so that the Callable can capture it.
	    app.enqueue(new Callable<Void>() {
		public Void call() {
		    app.setPlaying(on);
		    return null;
		}
	    });
	    return true;
	case R.id.viewer_slow:
	    app.enqueue(new Callable<Void>() {
		public Void call() {
		    app.setPlaybackSpeed(on ? 0.5f : 1f);
		    return null;
		}
	    });
	    return true;
	case R.id.viewer_sky:
	    app.enqueue(new Callable<Void>() {
		public Void call() {
		    app.setSkyEnabled(on);
		    return null;
		}
	    });
	    return true;
	case R.id.viewer_overlay:
	    app.enqueue(new Callable<Void>() {
		public Void call() {
		    if (on) {
			app.attachModel();
		    } else {
			app.hideModel();
		    }
		    return null;
		}
	    });
	    return true;
	case R.id.viewer_sensor:
	    setSensorMode(on);
	    return true;
	case R.id.viewer_edit:
	    // Editing starts with the first model selected; editMode 1 means on, 0 means off.
	    app.selectedModel = 0;
	    app.editMode = on ? 1 : 0;
	    return true;
	case R.id.viewer_snapshot:
	    takeSnapshot();
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    /** Writes the frame to model.png on the engine thread, then opens it in SnapshotActivity. */
    void takeSnapshot() {
	app.enqueue(new Callable<Void>() {
	    public Void call() throws JSONException {
		// The screenshot and the scene JSON are both taken on the engine thread, so they match the
		// same moment; only the activity start goes back to the UI thread.
		final File modelPic = app.saveScreenshot();
		final String config = scene.toJson().toString();
		runOnUiThread(new Runnable() {
		    public void run() {
			Intent intent = new Intent().setClassName(MainActivity.this,
				"info.alvorio.mms.assetmanager.SnapshotActivity");
			// The File travels as a Serializable extra.
			intent.putExtra("modelPic", modelPic);
			intent.putExtra("config", config);
			startActivity(intent);
		    }
		});
		return null;
	    }
	});
    }

    /** AR mode: the scene follows the device; it is aligned again once both sensors report. */
    void setSensorMode(boolean on) {
	SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
	// Unregistering and clearing the ready flags first makes either switch start from fresh
	// readings.
	sm.unregisterListener(this);
	sensorReady = false;
	gravityReady = false;
	sensorMode = on;
	if (on) {
	    registerSensors();
	}
	app.enqueue(new Callable<Void>() {
	    public Void call() {
		if (sensorMode) {
		    // The engine thread reads sensorMode when the Callable runs, so the latest toggle
		    // decides whether orbitRotation is cleared or the view is aligned.
		    app.orbitRotation = null;
		} else {
		    app.alignView();
		}
		return null;
	    }
	});
    }

    void registerSensors() {
	SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
	// The rotation vector gives the orientation matrix and gravity the down vector, both at game
	// rate.
	sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
	sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
    }

    public void onSensorChanged(SensorEvent event) {
	if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
	    // Filled in place: for a 16-element array, getRotationMatrixFromVector writes a 4x4
	    // matrix.
	    synchronized (rotationMatrix) {
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
	    }
	    // The flag is set after the data is written, so a reader that sees true finds a filled
	    // matrix.
	    sensorReady = true;
	} else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
	    // Only x, y and z are copied.
	    System.arraycopy(event.values, 0, gravity, 0, 3);
	    gravityReady = true;
	}
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public boolean isSensorMode() {
	return sensorMode;
    }

    public boolean isSuspended() {
	return suspended;
    }

    public boolean hasAudio() {
	return player != null;
    }

    /** While the viewer is suspended the player stays paused; onResume starts it again. */
    public void resumeAudio() {
	// Also skipped when the player is already playing, so repeated calls do nothing.
	if (player != null && !suspended && !player.isPlaying()) {
	    player.start();
	}
    }

    public void pauseAudio() {
	if (player != null && player.isPlaying()) {
	    player.pause();
	}
    }

    public void seekAudio(int ms) {
	if (player != null) {
	    player.seekTo(ms);
	}
    }

    /** The music position in ms, or -1 without music. */
    public int getAudioPosition() {
	// -1 lets callers tell no music apart from position 0.
	return player == null ? -1 : player.getCurrentPosition();
    }

    /** Shows the error on the UI thread; with finish, OK closes the viewer. */
    public void showError(final String title, final String message, final Throwable t, final boolean finish) {
	// Logged at once on the calling thread; only the dialog waits for the UI thread.
	logger.log(Level.SEVERE, title + ": " + message, t);
	runOnUiThread(new Runnable() {
	    public void run() {
		new AlertDialog.Builder(MainActivity.this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				if (finish) {
				    finish();
				}
			    }
			})
			.show();
	    }
	});
    }
}
