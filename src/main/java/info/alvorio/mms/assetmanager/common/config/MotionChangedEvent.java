/*
 * Scene event raised after a model's URI changes, passing that model to listeners.
 */
package info.alvorio.mms.assetmanager.common.config;

class MotionChangedEvent implements Event<SceneListener> {

	final ModelMotion model;

	MotionChangedEvent(ModelMotion model) {
		this.model = model;
	}

	@Override
	public void dispatch(SceneListener listener) {
		listener.motionChanged(model);
	}
}
