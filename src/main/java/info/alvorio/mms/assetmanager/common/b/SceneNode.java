/*
 * Owns one SceneModel per ModelMotion and keeps that list in step with the Scene it listens to:
 * setConfig tears down the old scene and builds the new one, the listener callbacks add, drop or
 * rebuild single models, and update advances one shared float frame that every model is posed to.
 * The two lights are created once; only their colours change with the scene.
 */
package info.alvorio.mms.assetmanager.common.b;

import com.jme3.app.Application;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;
import info.alvorio.mms.assetmanager.common.config.SceneListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The scene node: builds one model entry per ModelMotion of a Scene, with the scene's ambient and
 * directional light, and plays their motions at 30 frames per second. Changes to the Scene are
 * followed while it is shown.
 */
public class SceneNode extends Node implements SceneListener {

    final Application app;
    Scene config;
    final List<SceneModel> models = new ArrayList<SceneModel>();
    final AmbientLight ambient = new AmbientLight();
    final DirectionalLight directional = new DirectionalLight();
    /**
     * A float, so that sub-frame steps at low speed add up; getFrame truncates it.
     */
    float frame = 0;
    float speed = 1;
    boolean playing = false;

    public SceneNode(Application app) {
	super("scene");
	this.app = app;
	directional.setDirection(new Vector3f(-1, -1, -1).normalizeLocal());
	addLight(ambient);
	addLight(directional);
    }

    /**
     * Shows the given scene in place of the current one, from frame 0.
     */
    public void setConfig(Scene scene) {
	// dispose first unregisters from the previous scene, so its later changes cannot reach this
	// node.
	dispose();
	config = scene;
	frame = 0;
	ambient.setColor(scene.getAmbientColor());
	directional.setColor(scene.getDirectionalColor());
	for (ModelMotion motion : scene.getMotions()) {
	    motionAdded(motion);
	}
	scene.addListener(this);
    }

    /**
     * Per-frame update: advances the frame while playing, stopping at the last one, and poses the
     * models.
     */
    public void update() {
	if (playing) {
	    // Advances 30 frames per second of elapsed time, scaled by speed; for example, a frame
	    // time of 0.05 s at speed 0.5 adds 0.75 frames.
	    frame += app.getTimer().getTimePerFrame() * 30 * speed;
	    // Clamped to the last frame instead of wrapping; with no motion the count is 1, so frame
	    // stays at 0.
	    if (frame > getFrameCount() - 1) {
		frame = getFrameCount() - 1;
	    }
	}
	for (SceneModel model : models) {
	    model.setFrame(frame);
	}
    }

    public void setPlaying(boolean play) {
	playing = play;
    }

    public Scene getConfig() {
	return config;
    }

    public void setFrame(int frame) {
	this.frame = frame;
    }

    public void setSpeed(float speed) {
	this.speed = speed;
    }

    public SceneModel[] getModels() {
	return models.toArray(new SceneModel[models.size()]);
    }

    /** The frame count: that of the longest motion, at least 1. */
    public int getFrameCount() {
	int n = 1;
	for (SceneModel model : models) {
	    n = Math.max(n, model.getFrameCount());
	}
	return n;
    }

    public int getFrame() {
	return (int) frame;
    }

    /** Removes the models and stops following the scene. */
    public void dispose() {
	if (config != null) {
	    config.removeListener(this);
	}
	for (SceneModel model : models) {
	    model.dispose();
	}
	models.clear();
    }

    public void ambientColorChanged(ColorRGBA oldC, ColorRGBA newC) {
	ambient.setColor(newC);
    }

    public void directionalColorChanged(ColorRGBA oldC, ColorRGBA newC) {
	directional.setColor(newC);
    }

    public void motionAdded(ModelMotion motion) {
	SceneModel model = new SceneModel(app.getAssetManager(), motion);
	models.add(model);
	attachChild(model.getModel());
    }

    public void motionRemoved(ModelMotion motion) {
	// Iterator removal lets every entry for this motion be disposed in one pass without a
	// ConcurrentModificationException; identity, not equals, picks the entry.
	for (Iterator<SceneModel> itr = models.iterator(); itr.hasNext();) {
	    SceneModel model = itr.next();
	    if (model.motion == motion) {
		model.dispose();
		itr.remove();
	    }
	}
    }

    /**
     * Rebuilds the model from scratch, which reloads its assets and appends it at the end of the
     * list.
     */
    public void motionChanged(ModelMotion motion) {
	motionRemoved(motion);
	motionAdded(motion);
    }
}
