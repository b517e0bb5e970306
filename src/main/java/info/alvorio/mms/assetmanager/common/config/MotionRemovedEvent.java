/*
 * Scene event for a motion taken out of the list; the scene is kept, but only the motion reaches
 * listeners.
 */
package info.alvorio.mms.assetmanager.common.config;

class MotionRemovedEvent implements Event<SceneListener> {
	final Scene scene;
	final ModelMotion motion;
	
	MotionRemovedEvent(Scene scene, ModelMotion motion) {
		this.scene = scene;
		this.motion = motion;
	}

	@Override
	public void dispatch(SceneListener listener) {
		listener.motionRemoved(motion);
	}
}
