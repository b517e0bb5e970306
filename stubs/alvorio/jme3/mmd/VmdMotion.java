// Stand-in for the MMD renderer's motion data: bone keyframes read from a VMD file.
package alvorio.jme3.mmd;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmdMotion {
    public static class Key {
        final int frame;
        final Vector3f position;
        final Quaternion rotation;

        Key(int frame, Vector3f position, Quaternion rotation) {
            this.frame = frame;
            this.position = position;
            this.rotation = rotation;
        }
    }

    final Map<String, List<Key>> keys = new HashMap<String, List<Key>>();
    int lastFrame;

    void add(String bone, Key key) {
        List<Key> list = keys.get(bone);
        if (list == null) {
            list = new ArrayList<Key>();
            keys.put(bone, list);
        }
        list.add(key);
        lastFrame = Math.max(lastFrame, key.frame);
    }

    /** The number of frames, up to and including the last keyframe. */
    public int getFrameCount() {
        return lastFrame + 1;
    }

    Key keyAt(String bone, float frame) {
        List<Key> list = keys.get(bone);
        Key found = null;
        if (list != null) {
            for (Key key : list) {
                if (key.frame <= frame && (found == null || key.frame >= found.frame)) {
                    found = key;
                }
            }
        }
        return found;
    }
}
