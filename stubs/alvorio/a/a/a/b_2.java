// Stand-in for the MMD renderer's skinning settings: the most bones one mesh may use.
package alvorio.a.a.a;

public class b_2 {
    public static int b = 28;
}
