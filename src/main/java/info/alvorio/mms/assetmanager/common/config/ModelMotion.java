/*
 * Holds one model with an optional motion and a location, convertible to and from JSON. Each
 * setter first notifies this object's listeners with old and new values, then stores the new
 * value; URI changes also raise a motion-changed event on the owning Scene, which Scene.addMotion
 * links in. Equality covers both URIs and the location, while the hash uses only the URIs.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.Vector3f;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelMotion extends Observable<ModelMotionListener> implements Serializable {

	final Vector3f location=new Vector3f();
	private String modelUri;
	private String motionUri;
	/**
	 * Set by Scene.addMotion; while it is null, scene notifications are skipped.
	 */
	protected Scene scene;

	public ModelMotion() {
	}

	public ModelMotion(String modelUri, String motionUri) {
		this.modelUri = modelUri;
		this.motionUri = motionUri;
	}

	/**
	 * modelUri is required; a missing motionUri becomes null, and a missing or partial location
	 * leaves the vector at zero, so an object holding only modelUri gives location (0,0,0).
	 */
	public ModelMotion(JSONObject json) throws JSONException {
		modelUri = json.getString("modelUri");
		try {
			motionUri = json.getString("motionUri");
		} catch (JSONException ex) {
			motionUri = null;
		}
		try {
			JSONObject jsonLoc = json.getJSONObject("location");
			location.set((float)jsonLoc.getDouble("x"), (float)jsonLoc.getDouble("y"), (float)jsonLoc.getDouble("z"));
		} catch (JSONException ex) {
		}
	}

	private JSONObject locationToJson() throws JSONException {
		JSONObject jsonLoc = new JSONObject();
		jsonLoc.put("x", location.x);
		jsonLoc.put("y", location.y);
		jsonLoc.put("z", location.z);
		return jsonLoc;
	}

	private void notifySceneChanged() {
		if (scene!=null) {
			scene.notifyListeners(new MotionChangedEvent(this));
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("modelUri", modelUri);
		// Putting a null value removes the key, so the written object lacks motionUri, which the
		// JSON constructor reads back as null.
		json.put("motionUri", motionUri);
		json.put("location", locationToJson());
		return json;
	}

	public void setLocation(Vector3f newLocation) {
		// Listeners run before the copy, so the old vector they get still holds the previous
		// coordinates. The vector is copied into, never replaced, so references from getLocation
		// stay live.
		notifyListeners(new LocationEvent(this,newLocation));
		this.location.set(newLocation);
	}
	
	public void setModelUri(String modelUri) {
		notifyListeners(new ModelUriEvent(this,modelUri));
		this.modelUri = modelUri;
		// Scene listeners hear of the change only after the new URI is stored, so they read the
		// current value from the model.
		notifySceneChanged();
	}
	
	public String getModelUri() {
		return modelUri;
	}
	
	public void setMotionUri(String motionUri) {
		notifyListeners(new MotionUriEvent(this,motionUri));
		this.motionUri = motionUri;
		notifySceneChanged();
	}

	public String getMotionUri() {
		return motionUri;
	}

	public Vector3f getLocation() {
		// Returns the internal vector itself, so changing it directly skips setLocation and its
		// event.
		return location;
	}

	public boolean equals(Object object) {
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		ModelMotion other = (ModelMotion) object;
		if (!(modelUri == null ? other.modelUri == null : modelUri.equals(other.modelUri))) {
			return false;
		}
		if (!(motionUri == null ? other.motionUri == null : motionUri.equals(other.motionUri))) {
			return false;
		}
				if (!(location == other.location ||( location != null && location.equals(other.location)))) {
					return false;
				}
		return true;
	}

	public int hashCode() {
		int result = 5;
		// Location is left out of the hash, which stays consistent with equals because equal
		// objects still share both URIs.
		result = 89 * result + (modelUri != null ? modelUri.hashCode() : 0);
		result = 89 * result + (motionUri != null ? motionUri.hashCode() : 0);
		return result;
	}
}
