package jp.co.brisatro.mms.tinyar;

import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.assetmanager.common.b.a_2;
import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;

/**
 * The scene node, reporting each model it shows to analytics.
 */
class AnalyticsScene extends a_2 {

    AnalyticsScene(MainMT app) {
	super(app);
    }

    @Override
    public void a(Scene scene) {
	super.a(scene);
	for (ModelMotion motion : scene.getMotions()) {
	    EasyTracker.getTracker().sendEvent("viewer", "model", motion.getModelUri(), 0L);
	}
    }
}
