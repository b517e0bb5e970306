// Stand-in for the MMD renderer's model node: holds the PMD skeleton (no mesh) and poses its
// bones from a motion, one keyframe step at a time.
package alvorio.jme3.mmd;

import com.jme3.animation.Bone;
import com.jme3.animation.Skeleton;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;

public class PmdNode extends Node {
    final Skeleton skeleton;
    VmdMotion motion;

    public PmdNode(String name, Skeleton skeleton) {
        super(name);
        this.skeleton = skeleton;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public void setMotion(VmdMotion motion) {
        this.motion = motion;
    }

    /** Puts each bone the motion names at its last keyframe at or before frame. */
    public void setFrame(float frame) {
        if (motion == null) {
            return;
        }
        for (int i = 0; i < skeleton.getBoneCount(); ++i) {
            Bone bone = skeleton.getBone(i);
            VmdMotion.Key key = motion.keyAt(bone.getName(), frame);
            if (key != null) {
                bone.setUserControl(true);
                bone.setUserTransforms(key.position, key.rotation, Vector3f.UNIT_XYZ);
            }
        }
        skeleton.updateWorldVectors();
    }
}
