/*
 * Extends the scene node so that every newly set scene sends one viewer/model event per motion,
 * labelled with its model URI, after the models are built; models added later through listener
 * callbacks are not reported.
 */
package jp.co.brisatro.mms.tinyar;

import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.assetmanager.common.b.SceneNode;
import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;

/**
 * The scene node, reporting each model it shows to analytics.
 */
class AnalyticsScene extends SceneNode {

    AnalyticsScene(MainMT app) {
	super(app);
    }

    @Override
    public void setConfig(Scene scene) {
	super.setConfig(scene);
	for (ModelMotion motion : scene.getMotions()) {
	    EasyTracker.getTracker().sendEvent("viewer", "model", motion.getModelUri(), 0L);
	}
    }
}
