// Stand-in for the .anm library's player: steps the clip's frames at a fixed interval.
package jp.co.brisatro.animation.anm;

import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.control.AbstractControl;

public class AnmControl extends AbstractControl {
    boolean loop;
    float frameInterval = 1f / 30;
    boolean playing;
    float time;

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setFrameInterval(float frameInterval) {
        this.frameInterval = frameInterval;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
        time = 0;
    }

    @Override
    protected void controlUpdate(float tpf) {
        if (!playing) {
            return;
        }
        AnmGeometry geom = (AnmGeometry) spatial;
        time += tpf;
        int frame = (int) (time / frameInterval);
        if (frame >= geom.data.frames) {
            if (loop) {
                frame %= geom.data.frames;
            } else {
                frame = geom.data.frames - 1;
                playing = false;
            }
        }
        geom.frame = frame;
        geom.updateMesh();
    }

    @Override
    protected void controlRender(RenderManager rm, ViewPort vp) {
    }
}
