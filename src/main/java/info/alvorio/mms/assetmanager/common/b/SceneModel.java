/*
 * Wraps one ModelMotion as a loaded model node: the constructor loads the model and the optional
 * motion through the AssetManager and registers as the motion's listener, and dispose undoes the
 * registration and detaches the node. SceneNode poses it each frame through setFrame.
 */
package info.alvorio.mms.assetmanager.common.b;

import alvorio.jme3.mmd.PmdNode;
import alvorio.jme3.mmd.VmdMotion;

import com.jme3.asset.AssetManager;
import com.jme3.math.Vector3f;

import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.ModelMotionListener;

/**
 * One model of the scene: its node, loaded from the model URI, posed by the motion loaded from
 * the motion URI, and placed at the ModelMotion's location, which it follows.
 */
public class SceneModel implements ModelMotionListener {

    final ModelMotion motion;
    final PmdNode model;
    final VmdMotion vmd;

    SceneModel(AssetManager assetManager, ModelMotion motion) {
	this.motion = motion;
	model = (PmdNode) assetManager.loadModel(motion.getModelUri());
	// A ModelMotion without a motion URI gets no motion asset, and getFrameCount then reports 1.
	vmd = motion.getMotionUri() == null ? null : (VmdMotion) assetManager.loadAsset(motion.getMotionUri());
	model.setMotion(vmd);
	model.setLocalTranslation(motion.getLocation());
	// Registered last, once loading has succeeded; dispose must be called to unregister.
	motion.addListener(this);
    }

    public PmdNode getModel() {
	return model;
    }

    int getFrameCount() {
	return vmd == null ? 1 : vmd.getFrameCount();
    }

    void setFrame(float frame) {
	model.setFrame(frame);
    }

    void dispose() {
	motion.removeListener(this);
	model.removeFromParent();
    }

    public void modelUriChanged(String oldUri, String newUri) {
    }

    public void motionUriChanged(String oldUri, String newUri) {
    }

    /**
     * Only the location is followed live; both URIs are read once, in the constructor.
     */
    public void locationChanged(Vector3f oldPosition, Vector3f newPosition) {
	model.setLocalTranslation(newPosition);
    }
}
