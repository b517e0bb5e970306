/*
 * Resolves an asset name as an absolute path on the file system, answering null for relative names
 * or for anything that is not an existing regular file, so the AssetManager can try its next
 * locator.
 */
package info.alvorio.mms.assetmanager.common.loader;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetLocator;
import com.jme3.asset.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Finds plain files by absolute path.
 */
public class AbsoluteFileLocator implements AssetLocator {

    public void setRootPath(String rootPath) {
    }

    public AssetInfo locate(AssetManager manager, AssetKey key) {
	final File file = new File(key.getName());
	if (!file.isAbsolute() || !file.isFile()) {
	    return null;
	}
	return new AssetInfo(manager, key) {
	    public InputStream openStream() {
		try {
		    return new FileInputStream(file);
		} catch (FileNotFoundException e) {
		    // A file that disappears after locate surfaces as an unchecked exception, because
		    // openStream declares none.
		    throw new RuntimeException(e);
		}
	    }
	};
    }
}
