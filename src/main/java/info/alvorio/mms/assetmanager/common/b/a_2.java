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
public class a_2 extends Node implements SceneListener {

    final Application app;
    Scene config;
    final List<m> models = new ArrayList<m>();
    final AmbientLight ambient = new AmbientLight();
    final DirectionalLight directional = new DirectionalLight();
    float frame = 0;
    float speed = 1;
    boolean playing = false;

    public a_2(Application app) {
	super("scene");
	this.app = app;
	directional.setDirection(new Vector3f(-1, -1, -1).normalizeLocal());
	addLight(ambient);
	addLight(directional);
    }

    /**
     * Shows the given scene in place of the current one, from frame 0.
     */
    public void a(Scene scene) {
	k();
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
    public void a() {
	if (playing) {
	    frame += app.getTimer().getTimePerFrame() * 30 * speed;
	    if (frame > e() - 1) {
		frame = e() - 1;
	    }
	}
	for (m model : models) {
	    model.a(frame);
	}
    }

    public void a(boolean play) {
	playing = play;
    }

    public Scene b() {
	return config;
    }

    public void b(int frame) {
	this.frame = frame;
    }

    public void b(float speed) {
	this.speed = speed;
    }

    public m[] c() {
	return models.toArray(new m[models.size()]);
    }

    /** The frame count: that of the longest motion, at least 1. */
    public int e() {
	int n = 1;
	for (m model : models) {
	    n = Math.max(n, model.e());
	}
	return n;
    }

    public int f() {
	return (int) frame;
    }

    /** Removes the models and stops following the scene. */
    public void k() {
	if (config != null) {
	    config.removeListener(this);
	}
	for (m model : models) {
	    model.k();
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
	m model = new m(app.getAssetManager(), motion);
	models.add(model);
	attachChild(model.c());
    }

    public void motionRemoved(ModelMotion motion) {
	for (Iterator<m> itr = models.iterator(); itr.hasNext();) {
	    m model = itr.next();
	    if (model.motion == motion) {
		model.k();
		itr.remove();
	    }
	}
    }

    public void motionChanged(ModelMotion motion) {
	motionRemoved(motion);
	motionAdded(motion);
    }
}
