// Stand-in for the .anm 2D animation library's clip data. The stand-in's .anm form is plain
// text: the clip's frame count.
package jp.co.brisatro.animation.anm;

public class AnmData {
    final int frames;

    public AnmData(int frames) {
        this.frames = frames;
    }
}
