// Stand-in for the MMD renderer's PMD loader (.pmd and its .pmdcache1 copy): reads the file's
// bones into a model node with a skeleton; vertices, faces and materials are skipped.
package alvorio.jme3.mmd;

import alvorio.pmd.io.StreamSource;

import com.jme3.animation.Bone;
import com.jme3.animation.Skeleton;
import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetLoader;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PmdLoader implements AssetLoader {

    public Object load(AssetInfo info) throws IOException {
        InputStream in = info.openStream();
        try {
            StreamSource src = new StreamSource(in);
            ByteBuffer head = read(src, 283);
            if (head.get(0) != 'P' || head.get(1) != 'm' || head.get(2) != 'd') {
                throw new IOException("not a PMD file: " + info.getKey());
            }
            read(src, 38 * read(src, 4).getInt());  // vertices
            read(src, 2 * read(src, 4).getInt());   // face indices
            read(src, 70 * read(src, 4).getInt());  // materials
            int count = read(src, 2).getShort() & 0xffff;
            Bone[] bones = new Bone[count];
            int[] parents = new int[count];
            Vector3f[] heads = new Vector3f[count];
            for (int i = 0; i < count; ++i) {
                ByteBuffer b = read(src, 39);
                byte[] name = new byte[20];
                b.get(name);
                int len = 0;
                while (len < 20 && name[len] != 0) {
                    ++len;
                }
                bones[i] = new Bone(new String(name, 0, len, "Shift_JIS"));
                parents[i] = b.getShort() & 0xffff;
                b.position(b.position() + 5);
                heads[i] = new Vector3f(b.getFloat(), b.getFloat(), b.getFloat());
            }
            for (int i = 0; i < count; ++i) {
                Vector3f local = heads[i].clone();
                if (parents[i] < count) {
                    bones[parents[i]].addChild(bones[i]);
                    local.subtractLocal(heads[parents[i]]);
                }
                bones[i].setBindTransforms(local, new Quaternion(), Vector3f.UNIT_XYZ);
            }
            Skeleton skeleton = new Skeleton(bones);
            skeleton.setBindingPose();
            return new PmdNode(info.getKey().getName(), skeleton);
        } finally {
            in.close();
        }
    }

    static ByteBuffer read(StreamSource src, int n) throws IOException {
        byte[] buf = new byte[n];
        src.readFully(buf);
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }
}
