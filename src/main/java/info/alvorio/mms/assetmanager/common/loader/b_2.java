package info.alvorio.mms.assetmanager.common.loader;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetLoader;
import com.jme3.texture.plugins.TGALoader;

import java.io.IOException;

/**
 * The TGA loader: jME's own.
 */
public class b_2 implements AssetLoader {

    public Object load(AssetInfo info) throws IOException {
	return new TGALoader().load(info);
    }
}
