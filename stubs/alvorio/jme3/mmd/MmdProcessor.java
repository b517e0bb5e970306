// Stand-in for the MMD renderer's per-frame processor (skinning and physics): does nothing.
package alvorio.jme3.mmd;

import com.jme3.profile.AppProfiler;
import com.jme3.post.SceneProcessor;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.texture.FrameBuffer;

public class MmdProcessor implements SceneProcessor {
    private boolean initialized;

    public void initialize(RenderManager rm, ViewPort vp) {
        initialized = true;
    }

    public void reshape(ViewPort vp, int w, int h) {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void preFrame(float tpf) {
    }

    public void postQueue(RenderQueue rq) {
    }

    public void postFrame(FrameBuffer out) {
    }

    public void cleanup() {
        initialized = false;
    }

    public void setProfiler(AppProfiler profiler) {
    }
}
