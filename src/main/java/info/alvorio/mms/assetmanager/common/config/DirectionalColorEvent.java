/*
 * Scene event for a new directional color; dispatch reads the scene's current color as old, so it
 * has to run before the scene stores the new value.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.ColorRGBA;

class DirectionalColorEvent implements Event<SceneListener> {

	final Scene scene;
	final ColorRGBA color;

	DirectionalColorEvent(Scene scene, ColorRGBA color) {
		this.scene = scene;
		this.color = color;
	}

	@Override
	public void dispatch(SceneListener listener) {
		listener.directionalColorChanged(scene.directionalColor, color);
	}
}
