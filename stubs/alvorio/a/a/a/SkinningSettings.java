// Stand-in for the MMD renderer's skinning settings: the most bones one mesh may use.
package alvorio.a.a.a;

public class SkinningSettings {
    public static int maxNumBones = 28;
}
