/*
 * Exposes one compile-time int constant, layoutId, for other code to reference.
 */
package info.alvorio.mms.bullet;

public final class BulletLayoutIds {
    public static final int layoutId = 0x7f030024;
}
