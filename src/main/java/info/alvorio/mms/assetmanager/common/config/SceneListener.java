/*
 * Receives scene changes: color callbacks get old and new values, motion callbacks get the
 * affected model, and motionChanged fires when a contained model's URI changes.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.ColorRGBA;

public interface SceneListener {
	public void ambientColorChanged(ColorRGBA oldC,ColorRGBA newC);
	public void directionalColorChanged(ColorRGBA oldC,ColorRGBA newC);
	public void motionAdded(ModelMotion motion);
	public void motionRemoved(ModelMotion motion);
	public void motionChanged(ModelMotion motion); // || Uri changed
}
