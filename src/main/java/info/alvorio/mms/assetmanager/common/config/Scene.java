/*
 * Holds a music URI, an ordered list of ModelMotion entries and two light colors, convertible to
 * and from JSON. The color setters notify listeners before storing, so events can read the old
 * color. Adding a motion removes that same instance first, links it back to this scene and
 * announces it, so later URI changes in that motion reach these listeners as motion-changed
 * events. setMusicUri raises no event.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.ColorRGBA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scene extends Observable<SceneListener> implements Serializable {

	private String musicUri;
	private List<ModelMotion> motions=new ArrayList<ModelMotion>();
	/**
	 * Defaults are white ambient and 60 percent grey directional light, both opaque; the JSON
	 * constructor falls back to the same values.
	 */
	ColorRGBA ambientColor=new ColorRGBA(1f,1f,1f,1f); // AmbientLight (環境光)
	ColorRGBA directionalColor=new ColorRGBA(0.6f,0.6f,0.6f,1f); // DirectionalLight (方向光) 

	public Scene() {
	}

	public Scene (String musicUri, List<ModelMotion> motions) {
		// The given list becomes the motions list as it is, and the motions in it get no
		// back-reference to this scene.
		this.musicUri = musicUri;
		this.motions = motions;
	}

	public Scene(JSONObject json) throws JSONException {
		// musicUri and modelMotionList are required and throw JSONException when absent; each
		// light color falls back to its default when missing or incomplete.
		musicUri = json.getString("musicUri");
		try {
			ambientColor = ColorJson.colorFromJson(json.getJSONObject("ambientLightColor"));
		} catch (JSONException ex) {
			ambientColor=new ColorRGBA(1f,1f,1f,1f);
		}
		try {
			directionalColor = ColorJson.colorFromJson(json.getJSONObject("directionalLightColor"));
		} catch (JSONException ex) {
			directionalColor=new ColorRGBA(0.6f,0.6f,0.6f,1f); // DirectionalLight (方向光)  
		}

		JSONArray modelMotions = json.getJSONArray("modelMotionList");
		motions = new ArrayList<ModelMotion>();
		// Entries are read in array order, so motion order survives a round trip through toJson.
		for (int idx = 0; idx < modelMotions.length(); ++idx) {
			JSONObject modelMotion = modelMotions.getJSONObject(idx);
			this.motions.add(new ModelMotion(modelMotion));
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("musicUri", musicUri);

		JSONArray motionArray = new JSONArray();
		for (ModelMotion motion : motions) {
			motionArray.put(motion.toJson());
		}
		json.put("modelMotionList", motionArray);

		json.put("ambientLightColor", ColorJson.colorToJson(ambientColor));
		json.put("directionalLightColor", ColorJson.colorToJson(directionalColor));

		return json;
	}

	public void setAmbientColor(ColorRGBA newValue) {
		notifyListeners(new AmbientColorEvent(this,newValue));
		ambientColor = newValue;
	}
	
	public void addMotion(ModelMotion mm) {
		// Removing first keeps a single copy of the instance; adding one already present moves it
		// to the end, and listeners see a removal followed by an addition.
		removeMotion(mm);
		motions.add(mm);
		mm.scene = this;
		
		notifyListeners(new MotionAddedEvent(this,mm));
	}
	
	public void setMusicUri(String newValue) {
		musicUri = newValue;
	}
	
	public List<ModelMotion> getMotions() {
		return motions;
	}
	
	public void setDirectionalColor(ColorRGBA newValue) {
		notifyListeners(new DirectionalColorEvent(this,newValue));
		directionalColor = newValue;
	}

	public void removeMotion(ModelMotion mod) {
		// Matches by identity rather than equals and stops at the first hit, raising a removal
		// event only when something was removed.
		for (Iterator<ModelMotion> itr = motions.iterator(); itr.hasNext();) {
			ModelMotion mm = itr.next();
			if (mm==mod) {
				itr.remove();
				notifyListeners(new MotionRemovedEvent(this,mm));
				break;
			}
		}		
	}
	
	public String getMusicUri() {
		return musicUri;
	}
	
	public ColorRGBA getAmbientColor() {
		return ambientColor;
	}
	
	public ColorRGBA getDirectionalColor() {
		return directionalColor;
	}

	public boolean equals(Object object) {
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		Scene other = (Scene) object;
		if (!(musicUri == null ? other.musicUri == null : musicUri.equals(other.musicUri))) {
			return false;
		}
				if (!(ambientColor == other.ambientColor ||( ambientColor != null && ambientColor.equals(other.ambientColor)))) {
					return false;
				}
				if (!(directionalColor == other.directionalColor||(directionalColor != null && directionalColor.equals(other.directionalColor)))) {
					return false;
				}
		// List equality compares element by element with ModelMotion.equals, so order matters.
		if (!(motions == other.motions ||( motions != null && motions.equals(other.motions)))) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int result = 5;
		result = 11 * result + (musicUri != null ? musicUri.hashCode() : 0);
		result = 11 * result + (ambientColor != null ? ambientColor.hashCode() : 0);
		result = 11 * result + (directionalColor != null ? directionalColor.hashCode() : 0);
		// Uses the same four fields as equals, including each motion's URI-based hash.
		result = 11 * result + (motions != null ? motions.hashCode() : 0);
		return result;
	}

}
