/*
 * Runs an Android jME application that shows a scene under the node chain rootNode → modelNode →
 * baseNode → orbitNode → scene and orients that scene every frame. simpleInitApp registers loaders
 * and locators and builds the node chain, then calls initScene and alignView in that order, since
 * both need the nodes and alignView sets orbitRotation, which rotateBase and spinOrbit require.
 * simpleUpdate advances the scene, then updateRotation slerps modelNode toward either the inverted
 * device rotation (sensor mode) or baseRotation. TouchHandler and ActionHandler read and write
 * modelScale, pressed, editMode and selectedModel, while setPlaying and simpleUpdate keep scene
 * playback and activity audio in step.
 */
package jp.co.brisatro.mms.tinyar;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapText;
import com.jme3.input.MouseInput;
import com.jme3.input.TouchInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.input.controls.TouchListener;
import com.jme3.input.controls.TouchTrigger;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.jme3.texture.plugins.TGALoader;
import com.jme3.util.BufferUtils;
import com.jme3.util.SkyFactory;
import com.jme3.util.TempVars;

import info.alvorio.mms.assetmanager.common.b.SceneModel;
import info.alvorio.mms.assetmanager.common.b.SceneNode;
import info.alvorio.mms.assetmanager.common.loader.AbsoluteFileLocator;
import info.alvorio.mms.assetmanager.common.loader.AndroidAssetLocator;
import info.alvorio.mms.assetmanager.common.loader.AndroidImageLoader;
import info.alvorio.mms.assetmanager.common.loader.ContentUriLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.co.brisatro.animation.anm.AnmControl;
import jp.co.brisatro.animation.anm.AnmData;
import jp.co.brisatro.animation.anm.AnmGeometry;
import jp.co.brisatro.animation.anm.AnmLoader;

import alvorio.a.a.a.SkinningSettings;
import alvorio.jme3.mmd.MmdProcessor;
import alvorio.jme3.mmd.PmdLoader;
import alvorio.jme3.mmd.PmdNode;
import alvorio.jme3.mmd.VmdLoader;

public class MainMT extends SimpleApplication {

    /**
     * Shared with TouchHandler, which logs its gesture traces through it.
     */
    public static final Logger log =
            Logger.getLogger(MainMT.class.getName());

    Spatial sky;
    BitmapText modelText;

    /**
     * Because the nodes are chained rootNode → modelNode → baseNode → orbitNode, the device or
     * touch rotation on modelNode applies on top of baseNode's tilt and orbitNode's yaw.
     */
    Node modelNode, baseNode, orbitNode;
    SceneNode scene;
    protected Node overlayNode;
    AnmGeometry animModel;
    AnmControl animControl;

    long startTime = 0, endTime = 0;
    int counter = 0;

    /**
     * Rotation actually shown on modelNode; updateRotation moves it part of the way toward the
     * target each frame instead of jumping.
     */
    Quaternion smoothRotation = new Quaternion();

    /**
     * Sits in the viewport's processors only while not paused and the playback speed is positive;
     * see setPlaybackSpeed.
     */
    final MmdProcessor processor = new MmdProcessor();

    boolean paused = false;

    /**
     * Read by TouchHandler: 0 sends gestures to panning, scaling and rotating the view, and any
     * other value sends them to scaling and moving the selected model.
     */
    int editMode = 0;
    /**
     * Index into the scene config's motions list; negative means no model is selected.
     */
    int selectedModel = -1;

    /**
     * attachModel picks one of these at random for its overlay animation.
     */
    String motionFiles[] = {
	"motion/aruki.anm",
	"motion/aruki2.anm",
	"motion/hashiri.anm",
    };

    /**
     * Target orientation used instead of the device rotation when not in sensor mode; rotateBase
     * accumulates touch drags into it and resetBaseRotation restores −90° about X.
     */
    protected Quaternion baseRotation = new Quaternion();

    /**
     * In simpleUpdate, decides whether a restarted silent playback stops after 2 s (true) or keeps
     * playing (false).
     */
    protected boolean autoReturn = true;

    boolean enabled = true;
    boolean ready = false;
    /**
     * Set by ActionHandler on a press and cleared by TouchHandler scaling or edit-mode events.
     */
    boolean pressed = false;
    /**
     * Applied to modelNode on every updateRotation; TouchHandler keeps it within [0.3, 3.0].
     */
    float modelScale = 0.7f;

    TouchListener touchListener = new TouchHandler(this);
    ActionListener actionListener = new ActionHandler(this);

    float totalTime = 0;

    float frameTime = 1f / 60;

    boolean debug = false;

    // Whether the scene plays; setPlaying sets it once the scene is built.
    boolean active = false;

    /**
     * When set, simpleUpdate pauses audio and scene playback on the first frame after
     * currentTimeMillis passes delayEnd, then clears it.
     */
    boolean delayedStop = false;
    long delayEnd = 0;

    /**
     * Yaw of orbitNode about Y. It stays null until alignView runs; while it is null, rotateBase
     * and spinOrbit do nothing, and updateRotation calls alignView once both sensors report ready.
     */
    Quaternion orbitRotation = null;

    /**
     * Must run after simpleInitApp creates orbitNode; attaching under it makes the scene follow
     * the orbit, base and model rotations and the model scale.
     */
    private void initScene() {
	scene = new AnalyticsScene(this);
	log.info("attach scene");
	orbitNode.attachChild(scene);
    }

    /**
     * Copies the sensor rotation matrix while holding its lock, so the read does not interleave
     * with another thread locking the same matrix. It then converts the matrix to a quaternion,
     * normalizes and inverts it, and writes the result into ret, which is also returned. It also
     * reapplies modelScale to modelNode. The TempVars are released in finally so every get is
     * matched by a release.
     */
    Quaternion readDeviceRotation(Quaternion ret) {
	MainActivity activity = (MainActivity) JmeSystem.getActivity();
	TempVars vars = TempVars.get();
	try {
	    modelNode.setLocalScale(modelScale);
	    synchronized (activity.rotationMatrix) {
		vars.tempMat4.set(activity.rotationMatrix);
	    }
	    vars.tempMat4.toRotationQuat(vars.quat1);
	    vars.quat1.normalizeLocal();
	    vars.quat1.inverseLocal();
	    ret.set(vars.quat1);
	} finally {
	    vars.release();
	}
	return ret;
    }

    /**
     * Sets the starting orientation and orbitRotation. In sensor mode it compares where the device
     * rotation and the gravity alignment each send the X axis, rotates the device rotation so the
     * two agree, and turns the angle between them into an orbit yaw. Otherwise it tilts the model
     * −90° about X with no yaw. Either way baseRotation is reset first and the camera moves to (0,
     * 0, 30).
     */
    void alignView() {
	MainActivity activity = (MainActivity) JmeSystem.getActivity();
	resetBaseRotation();
	TempVars vars = TempVars.get();
	try {
	    if (activity.isSensorMode()) {
		readDeviceRotation(vars.quat1);
		computeAlignment(vars.quat2);

		// シーンの X軸をデバイスの X軸にあわせる
		vars.vect1.set(1, 0, 0);
		// quat1 is the device rotation and quat2 the gravity alignment; a1 and vect4 become the
		// angle and axis that carry the device's X onto the aligned X.
		vars.quat1.mult(vars.vect1, vars.vect2);
		vars.quat2.mult(vars.vect1, vars.vect3);
		vars.vect2.normalizeLocal();
		vars.vect3.normalizeLocal();
		float a1 = vars.vect2.angleBetween(vars.vect3);
		vars.vect2.cross(vars.vect3, vars.vect4);
		vars.vect4.normalizeLocal();
		vars.quat2.fromAngleAxis(a1, vars.vect4);

		// The result is quat2·quat1, so the correction applies after the device rotation.
		vars.quat2.mult(vars.quat1, vars.quat1);
		modelNode.setLocalRotation(vars.quat1);

		// +Z向きベクトルを求める
		vars.vect1.set(0, 0, 1);
		vars.quat1.mult(vars.vect1, vars.vect2);
		vars.vect2.normalizeLocal();
		float a2 = vars.vect2.angleBetween(vars.vect4);

		// If the rotated +Z lies more than one radian from the correction axis, the yaw is taken
		// in the opposite direction.
		if (a2 > 1f) {
		    a1 = -a1;
		}

		orbitRotation = new Quaternion();
		orbitRotation.fromAngleAxis(a1, new Vector3f(0, 1, 0));
                smoothRotation.set(orbitRotation);
	    } else {
		// Without sensors the model gets the same −90° X tilt that resetBaseRotation puts in
		// baseRotation, so the later slerp toward baseRotation starts already there.
		vars.quat1.fromAngleAxis(-FastMath.HALF_PI, Vector3f.UNIT_X);
		modelNode.setLocalRotation(vars.quat1);
		smoothRotation.set(vars.quat1);
		orbitRotation = new Quaternion();
		orbitRotation.fromAngleAxis(0, new Vector3f(0, 1, 0));
                orbitNode.setLocalRotation(orbitRotation);

		cam.setLocation(new Vector3f(0, 0, 30));
	    }
	    cam.setLocation(new Vector3f(0, 0, 30));
	} finally {
	    vars.release();
	}
    }

    /**
     * Each frame, reapplies the scale and orbit yaw, picks the target rotation (inverted device
     * rotation in sensor mode, baseRotation otherwise), and slerps smoothRotation toward it by t =
     * min(5·tpf, 0.8). At 60 fps, tpf ≈ 0.0167 gives t ≈ 0.083. The sky, if present, gets the
     * inverse of the smoothed rotation.
     */
    void updateRotation(float tpf) {
	MainActivity activity = (MainActivity) JmeSystem.getActivity();
	// The first frame with both sensors ready triggers alignment; forcing tpf to 0.2 makes t =
	// min(5·0.2, 0.8) = 0.8, so the view snaps most of the way at once.
	if (orbitRotation == null && activity.sensorReady && activity.gravityReady) {
	    alignView();
	    tpf = 0.2f;
	}
	TempVars vars = TempVars.get();
	try {
	    modelNode.setLocalScale(modelScale);
	    synchronized (activity.rotationMatrix) {
		vars.tempMat4.set(activity.rotationMatrix);
	    }
	    vars.tempMat4.toRotationQuat(vars.quat1);
	    vars.quat1.normalizeLocal();
	    vars.quat1.inverseLocal();

	    if (orbitRotation != null) {
		orbitNode.setLocalRotation(orbitRotation);
	    }
	    // In touch mode the device reading is replaced by the accumulated touch rotation.
	    if (!activity.isSensorMode()) {
		// シーンを回転させる場合
		vars.quat1.set(baseRotation);
	    }

	    float t = 5f * tpf;
	    if (t > 0.8f) {
		t = 0.8f;
	    }
	    smoothRotation.slerp(vars.quat1, t);

            modelNode.setLocalRotation(smoothRotation);
	    if (sky != null) {
		// Composes the smoothed rotation with +90° about X and inverts it, so the sky turns
		// opposite to the model.
		Quaternion a1 = new Quaternion();
		a1.fromAngleAxis(FastMath.HALF_PI, new Vector3f(1, 0, 0));
		vars.quat1.set(smoothRotation);
		vars.quat1.multLocal(a1);
		vars.quat1.inverseLocal();
		sky.setLocalRotation(vars.quat1);
	    }
	} finally {
	    vars.release();
	}
    }

    /**
     * Converts axis in place from world space into modelNode's local space, which changes the
     * caller's vector, then post-multiplies the rotation into baseRotation. Ignored until
     * alignView has set orbitRotation.
     */
    void rotateBase(float angle, Vector3f axis) {
	if (orbitRotation != null) {
	    TempVars vars = TempVars.get();
	    try {
		modelNode.worldToLocal(axis, axis);
		vars.quat1.fromAngleAxis(angle, axis);
		baseRotation.multLocal(vars.quat1);
	    } finally {
		vars.release();
	    }
	}
    }

    /**
     * Sets the flag, forwards it to the scene, and resumes or pauses audio to match.
     */
    public void setPlaying(boolean playing) {
	MainActivity activity = (MainActivity) JmeSystem.getActivity();
	active = playing;
	getScene().setPlaying(playing);
	if (active) {
	    activity.resumeAudio();
	} else {
	    activity.pauseAudio();

	    // 再生位置 (ms) をフレームに換算し、ずれが大きければジャンプ
	    int t = activity.getAudioPosition();
	    // A negative position or no audio skips the resync.
	    if (t >= 0 && activity.hasAudio()) {
		// At 30 frames per second, 5000 ms gives frame 150; if the scene is at frame 130, the
		// difference of 20 exceeds 10, so the scene jumps to 150 and the timer resets.
		t = (t * 30) / 1000;
		int d =
                        Math.abs(t -
                                 getScene().getFrame());
		if (d > 10) {
		    getScene().setFrame(t);
		    timer.reset();
		}
	    }
	}
    }

    /**
     * Multiplies R, G and B of each 4-byte RGBA pixel by alpha/256 and leaves alpha unchanged. For
     * R = 200 and A = 128 it stores 200·128/256 = 100, and alpha 255 turns 200 into 199. Expects a
     * non-empty array whose length is a multiple of 4, since it reads data[i + 3] before any check
     * and stops only when i equals the length.
     */
    final void premultiplyAlpha(byte[] data) {
	int end = data.length;
	int i = 0;
	do {
	    int a = data[i + 3] & 0xff;
	    data[i] = (byte) ((data[i] & 0xff) * a / 256);
	    ++i;
	    data[i] = (byte) ((data[i] & 0xff) * a / 256);
	    ++i;
	    data[i] = (byte) ((data[i] & 0xff) * a / 256);
	    i += 2;
	} while (i != end);
    }

    /**
     * Normalizes gravity g, builds the rotation by −angle(g, +Y) about g × Y, and right-multiplies
     * it by −90° about X; the product is written into ret and returned.
     */
    Quaternion computeAlignment(Quaternion ret) {
	MainActivity activity = (MainActivity) JmeSystem.getActivity();
	TempVars vars = TempVars.get();
	try {
	    vars.vect1.set(activity.gravity[0],
                           activity.gravity[1],
                           activity.gravity[2]);
	    vars.vect1.normalizeLocal();
	    vars.vect2.set(0, 1, 0);
	    Vector3f axis = vars.vect1.cross(vars.vect2, vars.vect3);
	    float angle = vars.vect1.angleBetween(vars.vect2);
	    Quaternion q1 = vars.quat1;
	    q1.fromAngleAxis(-angle, axis);
	    vars.vect3.set(1, 0, 0);
	    vars.quat2.fromAngleAxis(-FastMath.HALF_PI, vars.vect3);
	    q1.mult(vars.quat2, vars.quat2);
	    ret.set(vars.quat2);
	} finally {
	    vars.release();
	}
	return ret;
    }

    /**
     * Sets baseRotation to −90° about X, the touch-mode rest orientation; alignView and
     * simpleInitApp both call it.
     */
    public void resetBaseRotation() {
	TempVars vars = TempVars.get();
	Vector3f axis1 = vars.vect3;
	axis1.set(1, 0, 0);
	Quaternion q2 = vars.quat2;
	q2.fromAngleAxis(-FastMath.HALF_PI, axis1);
	baseRotation.set(q2);
	vars.release();
    }

    /**
     * Adds a yaw of 4π·tpf radians about Y to orbitRotation and applies it to orbitNode.
     * TouchHandler passes half the drag as a fraction of screen width, so a full-width drag gives
     * 4π·0.5 = 2π, one full turn. Does nothing until orbitRotation is set.
     */
    void spinOrbit(float tpf) {
	if (orbitRotation != null) {
	    TempVars vars = TempVars.get();
	    try {
		vars.quat1.fromAngleAxis(FastMath.PI * tpf * 4,
                                         new Vector3f(0, 1, 0));
		orbitRotation.multLocal(vars.quat1);
		orbitNode.setLocalRotation(orbitRotation);
	    } finally {
		vars.release();
	    }
	}
    }

    /**
     * Removes any existing sky first, so repeated calls with true replace the sky rather than
     * stacking it, and false leaves no sky.
     */
    public void setSkyEnabled(boolean on) {
	if (sky != null) {
	    rootNode.detachChild(sky);
	    sky = null;
	}
	if (on) {
	    Texture west = assetManager.loadTexture
		    ("Textures/Sky/Lagoon/lagoon_west.jpg");
	    Texture east = assetManager.loadTexture
		    ("Textures/Sky/Lagoon/lagoon_east.jpg");
	    Texture north = assetManager.loadTexture
		    ("Textures/Sky/Lagoon/lagoon_north.jpg");
	    Texture south = assetManager.loadTexture
		    ("Textures/Sky/Lagoon/lagoon_south.jpg");
	    Texture up = assetManager.loadTexture
		    ("Textures/Sky/Lagoon/lagoon_up.jpg");
	    Texture down = assetManager.loadTexture
		    ("Textures/Sky/Lagoon/lagoon_down.jpg");

	    sky = SkyFactory.createSky(assetManager, west, east, north, south,
		    up, down);
	    rootNode.attachChild(sky);
	}
    }

    /**
     * Places the label three fps-text line heights up from the bottom of the GUI and shows the
     * device model name.
     */
    public void initModelText() {
	modelText = new BitmapText(guiFont, false);
	modelText.setSize(guiFont.getCharSet().getRenderedSize());
	modelText.setLocalTranslation(0,
		fpsText.getLineHeight() * 3, 0);
	modelText.setText("MODEL = " + Build.MODEL);
    }

    /**
     * Removing the processor before the conditional add keeps it registered at most once, however
     * often this is called.
     */
    public void setPlaybackSpeed(float speed) {
	getScene().setSpeed(speed);
	viewPort.removeProcessor(processor);
	if (!paused && speed > 0) {
	    viewPort.addProcessor(processor);
	}
    }

    /**
     * Dark means transparent black (alpha 0), otherwise opaque black; either way the onSceneReady
     * hook runs afterward.
     */
    public void setDarkBackground(boolean dark) {
	if (dark) {
	    viewPort.setBackgroundColor(new ColorRGBA(0, 0, 0, 0));
	} else {
	    viewPort.setBackgroundColor(new ColorRGBA(0, 0, 0, 1));
	}
	onSceneReady();
    }

    /**
     * Poses the first usable model's bones in their reset state and shifts the scene down by the Y
     * of the "上半身" bone. A model that throws is skipped and the next one is tried. A null from getModel()
     * returns before baseNode is rotated.
     */
    void centerModel() {
	for (SceneModel model : getScene().getModels()) {
	    try {
		PmdNode pmdNode = model.getModel();
		if (pmdNode == null) return;
		// User control is switched off so resetAndUpdate poses every bone, then switched back on.
		for (int i = 0; i < pmdNode.getSkeleton().getBoneCount(); ++i) {
		    pmdNode.getSkeleton().getBone(i).setUserControl(false);
		}
		pmdNode.getSkeleton().resetAndUpdate();
		for (int i = 0; i < pmdNode.getSkeleton().getBoneCount(); ++i) {
		    pmdNode.getSkeleton().getBone(i).setUserControl(true);
		}
		Vector3f pos = pmdNode.getSkeleton().getBone("上半身").getModelSpacePosition();
		cam.setLocation(new Vector3f(0, 0, 30));
		cam.lookAt(Vector3f.ZERO, new Vector3f(0, 1, 0));

		pmdNode.getSkeleton().getBone("頭").getModelSpacePosition();
		pmdNode.getSkeleton().getBone("左足首").getModelSpacePosition();

		// Lowering the scene by that bone's height brings the bone to the origin the camera looks
		// at.
		scene.setLocalTranslation(0, -pos.getY(), 0);

		log.info("center = " + pos.getY());
		break;
	    } catch (Exception e) {
	    }
	}
	Quaternion q = new Quaternion();
	q.fromAngleAxis(FastMath.HALF_PI, new Vector3f(1, 0, 0));
	baseNode.setLocalRotation(q);
    }

    @Override
    public void destroy() {
	Logger.getLogger(MainMT.class.getName()).info("destroy");
	if (assetManager != null) {
	    super.destroy();
	}
	// The scene is disposed after the engine teardown, and also when super.destroy was skipped.
	if (scene != null) {
	    scene.dispose();
	}
    }

    /**
     * Reads the current framebuffer as RGBA (w·h·4 bytes), flips it vertically while
     * premultiplying the colour, and copies it into an ARGB_8888 bitmap. It then writes that
     * bitmap as model.png in the external cache directory, replacing any earlier file. IO failures
     * are logged and rethrown as unchecked exceptions.
     */
    public File saveScreenshot() {
	FileOutputStream fos = null;

	GLES20.glFlush();

	int w = viewPort.getCamera().getWidth();
	int h = viewPort.getCamera().getHeight();
	ByteBuffer bb = ByteBuffer.allocateDirect(w * h * 4);

	// glFinish waits for queued rendering to complete, so the read sees the finished frame.
	GLES20.glFinish();
	renderer.readFrameBuffer(viewPort.getOutputFrameBuffer(), bb);
	GLES20.glFinish();

	// buffer is flipped. flip it again
	{
	    byte[] line1 = new byte[w * 4];
	    byte[] line2 = new byte[w * 4];
	    int bottom = h - 1;
	    bb.position(0);
	    int middle = 0;
	    int lineLen = line1.length;
	    // Swaps row middle with row bottom while moving both inward, premultiplying each row once.
	    // With h = 3, rows 0 and 2 swap, then middle = bottom = 1 takes the single-row branch.
	    // With h = 2, rows 0 and 1 swap and the loop ends as middle passes bottom.
	    while (middle <= bottom) {
		if (middle == bottom) {
		    bb.position(middle * lineLen);
		    bb.get(line1, 0, lineLen);
		    premultiplyAlpha(line1);

		    bb.position(middle * lineLen);
		    bb.put(line1, 0, lineLen);
		    break;
		}

		bb.position(middle * lineLen);
		bb.get(line1, 0, lineLen);
		premultiplyAlpha(line1);
		bb.position(bottom * lineLen);
		bb.get(line2, 0, lineLen);
		premultiplyAlpha(line2);
		bb.position(bottom * lineLen);
		bb.put(line1, 0, lineLen);
		bb.position(middle * lineLen);
		bb.put(line2, 0, lineLen);

		++middle;
		--bottom;
	    }
	    // Rewinds so copyPixelsFromBuffer reads from the first byte.
	    bb.position(0);
	}

	Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

	b.copyPixelsFromBuffer(bb);

	File f =
                new File(JmeSystem.getActivity().getExternalCacheDir(),
                         "model.png");
	try {
	    fos = new FileOutputStream(f);
	    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    fos.close();
	    // Nulling fos after a successful close keeps finally from closing it a second time.
	    fos = null;
	} catch (IOException ex) {
	    Logger.getLogger(MainMT.class.getName()).log(Level.SEVERE, null, ex);
	    throw new RuntimeException(ex);
	} finally {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (IOException ex) {
		    Logger.getLogger(MainMT.class.getName()).log(Level.SEVERE, null, ex);
		}
	    }
	}
	return f;
    }

    /**
     * Centers on a model when any exist, then resets the camera and baseNode tilt, so both are set
     * even for an empty scene.
     */
    public void updateScene() {
	log.info("updateScene");
	if (getScene().getModels().length > 0) {
	    centerModel();
	}

	cam.setLocation(new Vector3f(0, 0, 30));
	cam.lookAt(Vector3f.ZERO, new Vector3f(0, 1, 0));
	Quaternion q = new Quaternion();
	q.fromAngleAxis(FastMath.HALF_PI, new Vector3f(1, 0, 0));
	baseNode.setLocalRotation(q);
    }

    public SceneNode getScene() {
	return scene;
    }

    /**
     * On the first call, loads a random motion and builds the overlay: an AnmGeometry looping at
     * 30 frames per second, scaled to half the shorter screen side and placed at half the width
     * and a quarter of the height. Later calls reuse it until hideModel clears it. Either way the
     * 3D modelNode is detached and the overlay is shown in guiNode.
     */
    public void attachModel() {
	if (animModel == null) {
	    Random r = new Random();
	    int n = r.nextInt(motionFiles.length);
	    AnmData anm =
                    (AnmData) assetManager.loadAsset(motionFiles[n]);

	    int cw = viewPort.getCamera().getWidth();
	    int ch = viewPort.getCamera().getHeight();
	    // For a 1080 × 1920 view, size is 1080 and the geometry scale is 540 in X and Y.
	    int size = cw > ch ? ch : cw;

	    animModel = new AnmGeometry("anmGeom", anm, 1, assetManager);

	    animControl = new AnmControl();
	    animControl.setLoop(true);
	    animControl.setFrameInterval(1f / 30);
	    animModel.addControl(animControl);
	    animModel.initMesh();

	    animModel.updateMesh();

	    overlayNode = new Node();
	    overlayNode.attachChild(animModel);
	    animModel.setLocalScale(size / 2, size / 2, 1);
	    overlayNode.setLocalTranslation(cw / 2, ch / 4, 0);
	}

	rootNode.detachChild(modelNode);
	guiNode.attachChild(overlayNode);
	animControl.play();
    }

    @Override
    public void handleError(String errMsg, Throwable t) {
	log.log(Level.SEVERE, errMsg, t);
	MainActivity activity = (MainActivity) JmeSystem.getActivity();
	activity.showError("Error", errMsg, t, true);
    }

    /**
     * Reverses attachModel and drops the overlay, so the next attachModel loads a new random
     * motion.
     */
    public void hideModel() {
	rootNode.attachChild(modelNode);
	if (overlayNode != null) {
	    guiNode.detachChild(overlayNode);
	}
	if (animControl != null) {
	    animControl.stop();
	}
	overlayNode = null;
	animModel = null;
	animControl = null;
    }

    @Override
    public void initialize() {
	super.initialize();
    }

    /**
     * Empty hook run after every background change.
     */
    public void onSceneReady() {
    }

    /**
     * The order of steps matters: loaders and locators are registered before any asset loads, the
     * node chain exists before initScene and alignView run, and alignView sets orbitRotation
     * before updateRotation is called.
     */
    @Override
    public void simpleInitApp() {
	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);

	// device check
	// 頂点シェーダの uniform 数からスキニングに使えるボーン数を求める
	IntBuffer ibuf = BufferUtils.createIntBuffer(1);
	GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, ibuf);
	int max = ibuf.get(0);
	// Example: 256 vertex uniform vectors give (256 − 32) / 4 / 2 = 28 bones.
	int maxNumBones = (max - 32) / 4 / 2;
	final String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
	if (glRenderer != null && glRenderer.indexOf("PowerVR") >= 0) {
	}
	SkinningSettings.maxNumBones = maxNumBones;
	log.info("maxNumBones = " + maxNumBones);

	flyCam.setMoveSpeed(50);
	flyCam.setEnabled(false);

	assetManager.registerLoader(TGALoader.class,
		"tga");
	// sph and spa files also go through the image loader.
	assetManager.registerLoader(AndroidImageLoader.class,
		"jpg", "bmp", "gif", "png", "jpeg");
	assetManager.registerLoader(PmdLoader.class,
		"pmd", "pmdcache1");
	assetManager.registerLoader(VmdLoader.class,
		"vmd");
	assetManager.registerLoader(AndroidImageLoader.class,
		"sph", "spa");
	assetManager.registerLoader(AnmLoader.class,
		"anm");

	assetManager.registerLocator("/", ContentUriLocator.class);
	assetManager.registerLocator("/",
		AbsoluteFileLocator.class);
	assetManager.registerLocator("/",
		AndroidAssetLocator.class);

	modelNode = new Node();
        baseNode = new Node();
	orbitNode = new Node();
        modelNode.attachChild(baseNode);
        rootNode.attachChild(modelNode);
        baseNode.attachChild(orbitNode);

	initModelText();

	setDisplayStatView(false);

	setPauseOnLostFocus(false);

	settings.setVSync(true);
	setSettings(settings);

        this.setDarkBackground(false);

	// The "dialog" mapping feeds ActionHandler, and "pinch", bound to every touch event, feeds
	// TouchHandler.
	inputManager.addMapping("dialog", new MouseButtonTrigger(
		MouseInput.BUTTON_LEFT));
	inputManager.addListener(actionListener, "dialog");
	inputManager.addMapping("pinch", new TouchTrigger(
		TouchInput.ALL));
	inputManager.addListener(touchListener, "pinch");

        smoothRotation.loadIdentity();

	Logger.getLogger(MainMT.class.getName()).info("MainMT SHADING " + GLES20.
		glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION));

	((MainActivity) JmeSystem.getActivity()).onEngineInitialized();

	initScene();

	GLES20.glGetString(GLES20.GL_RENDERER);

        alignView();
	// A huge tpf pushes the slerp factor to its 0.8 cap, so the first frame starts close to the
	// target rotation.
	updateRotation(100000);
        resetBaseRotation();
    }

    /**
     * Does nothing while the activity is suspended. Otherwise it updates the scene, applies any
     * due delayed stop, updates the rotation and adds tpf to totalTime.
     */
    @Override
    public void simpleUpdate(float tpf) {
	MainActivity activity = (MainActivity) JmeSystem.getActivity();

	if (activity.isSuspended()) {
	    return;
	}

	if (scene != null) {
	    scene.update();
	}

	// The delayed stop armed below fires on the first frame after its 2 s deadline.
	if (delayedStop && System.currentTimeMillis() > delayEnd) {
	    delayedStop = false;
	    activity.pauseAudio();
	    getScene().setPlaying(false);
	}

	updateRotation(tpf);

	totalTime += tpf;

	if (!active) {
            // Without audio, once getFrame() reaches getFrameCount() − 1 the scene restarts from 0. With autoReturn
            // it plays for 2 s and then stops; otherwise it stays playing.
            if (!activity.hasAudio()
                    && getScene().getFrameCount() - 1 <= getScene().getFrame()) {
		getScene().setFrame(0);
		getScene().setPlaying(true);
		activity.resumeAudio();
		activity.seekAudio(0);
		if (autoReturn) {
		    delayedStop = true;
		    delayEnd = System.currentTimeMillis() + 2000;
		} else {
		    active = true;
		}
	    }
	}
    }
}
