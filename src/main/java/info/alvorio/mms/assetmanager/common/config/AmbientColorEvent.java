/*
 * Scene event for a new ambient color; dispatch reads the scene's current color as the old one, so
 * it has to run before the scene stores the new value.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.ColorRGBA;

class AmbientColorEvent implements Event<SceneListener> {

	final Scene scene;
	final ColorRGBA color;

	AmbientColorEvent(Scene scene, ColorRGBA color) {
		this.scene = scene;
		this.color = color;
	}

	@Override
	public void dispatch(SceneListener listener) {
		listener.ambientColorChanged(scene.ambientColor, color);
	}
}
