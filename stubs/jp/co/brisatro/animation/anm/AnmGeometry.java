// Stand-in for the .anm library's drawable: one plain quad in place of the clip's images.
package jp.co.brisatro.animation.anm;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.shape.Quad;

public class AnmGeometry extends Geometry {
    final AnmData data;
    final AssetManager assetManager;
    int frame;

    public AnmGeometry(String name, AnmData data, int layers, AssetManager assetManager) {
        super(name);
        this.data = data;
        this.assetManager = assetManager;
    }

    public void initMesh() {
        setMesh(new Quad(1, 1));
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", ColorRGBA.White);
        setMaterial(mat);
    }

    public void updateMesh() {
        updateModelBound();
    }
}
