/*
 * Receives per-model changes as old and new values; the old value is read from the model before it
 * stores the new one.
 */
package info.alvorio.mms.assetmanager.common.config;

import com.jme3.math.Vector3f;

public interface ModelMotionListener {
	public void modelUriChanged(String oldUri, String newUri);

	public void motionUriChanged(String oldUri, String newUri);

	public void locationChanged(Vector3f oldPosition, Vector3f newPosition);
}
