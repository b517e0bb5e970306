/*
 * Converts a color to and from a JSON object with the keys red, green, blue and alpha.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.ColorRGBA;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorJson {
	public static ColorRGBA colorFromJson(JSONObject j) throws JSONException {
		// All four keys are required; getDouble throws JSONException when one is missing, which
		// Scene catches to fall back to its default colors.
		float r = (float)j.getDouble("red");
		float g = (float)j.getDouble("green");
		float b = (float)j.getDouble("blue");
		float a = (float)j.getDouble("alpha");
		return new ColorRGBA(r, g, b, a);
	}
	public static JSONObject colorToJson(ColorRGBA color) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("red", color.r);
		json.put("green", color.g);
		json.put("blue", color.b);
		json.put("alpha", color.a);
		return json;
	}
}
