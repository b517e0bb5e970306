/*
 * Location event for a model; the old value passed is the model's live vector, which setLocation
 * overwrites right after dispatch, so listeners must copy it to keep it.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.Vector3f;

class LocationEvent implements Event<ModelMotionListener> {

	final Vector3f location;
	final ModelMotion model;

	LocationEvent(ModelMotion model, Vector3f location) {
		this.model = model;
		this.location = location;
	}

	@Override
	public void dispatch(ModelMotionListener listener) {
		listener.locationChanged(model.location, location);
	}
}
