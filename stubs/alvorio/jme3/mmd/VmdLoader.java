// Stand-in for the MMD renderer's VMD loader: reads the bone keyframes of a .vmd file.
package alvorio.jme3.mmd;

import alvorio.pmd.io.StreamSource;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetLoader;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class VmdLoader implements AssetLoader {

    public Object load(AssetInfo info) throws IOException {
        InputStream in = info.openStream();
        try {
            StreamSource src = new StreamSource(in);
            ByteBuffer head = PmdLoader.read(src, 50);
            if (!new String(head.array(), 0, 20, "US-ASCII").equals("Vocaloid Motion Data")) {
                throw new IOException("not a VMD file: " + info.getKey());
            }
            VmdMotion motion = new VmdMotion();
            int count = PmdLoader.read(src, 4).getInt();
            for (int i = 0; i < count; ++i) {
                ByteBuffer b = PmdLoader.read(src, 111);
                int len = 0;
                while (len < 15 && b.get(len) != 0) {
                    ++len;
                }
                String bone = new String(b.array(), 0, len, "Shift_JIS");
                b.position(15);
                int frame = b.getInt();
                Vector3f pos = new Vector3f(b.getFloat(), b.getFloat(), b.getFloat());
                Quaternion rot = new Quaternion(b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
                motion.add(bone, new VmdMotion.Key(frame, pos, rot));
            }
            return motion;
        } finally {
            in.close();
        }
    }
}
