// Stand-in for the .anm library's loader: reads the frame count the stand-in's .anm file holds.
package jp.co.brisatro.animation.anm;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AnmLoader implements AssetLoader {

    public Object load(AssetInfo info) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(info.openStream(), "US-ASCII"));
        try {
            return new AnmData(Integer.parseInt(reader.readLine().trim()));
        } finally {
            reader.close();
        }
    }
}
