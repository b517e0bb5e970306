/*
 * Scene-graph visitor whose visit accepts every spatial and does nothing with it.
 */
package jp.co.brisatro.mms.tinyar;

import com.jme3.scene.SceneGraphVisitor;
import com.jme3.scene.Spatial;

class NoopSceneVisitor implements SceneGraphVisitor {

    public NoopSceneVisitor() {
    }

    @Override
    public void visit(Spatial spatial) {
    }

}
