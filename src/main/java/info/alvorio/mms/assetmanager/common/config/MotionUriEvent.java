/*
 * Motion URI event; dispatch fetches the old URI from the model, so it is correct only while the
 * model still holds that URI.
 */
package info.alvorio.mms.assetmanager.common.config;

class MotionUriEvent implements Event<ModelMotionListener> {
		final String uri;
		final ModelMotion model;

		MotionUriEvent(ModelMotion model, String uri) {
			this.model = model;
			this.uri = uri;
		}

		@Override
		public void dispatch(ModelMotionListener listener) {
			listener.motionUriChanged(model.getMotionUri(), uri);
		}
	}
