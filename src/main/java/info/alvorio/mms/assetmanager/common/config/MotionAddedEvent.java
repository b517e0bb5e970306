/*
 * Scene event for a motion added to the list; the scene is kept, but only the motion reaches
 * listeners.
 */
package info.alvorio.mms.assetmanager.common.config;

class MotionAddedEvent implements Event<SceneListener> {

	final Scene scene;
	final ModelMotion motion;

	MotionAddedEvent(Scene scene, ModelMotion motion) {
		this.scene = scene;
		this.motion = motion;
	}

	@Override
	public void dispatch(SceneListener listener) {
		listener.motionAdded(motion);
	}
}
