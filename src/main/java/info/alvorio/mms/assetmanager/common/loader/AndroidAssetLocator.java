/*
 * Looks names up in the hosting activity's packaged assets, reached through JmeSystem, with one
 * leading slash stripped because asset paths are relative.
 */
package info.alvorio.mms.assetmanager.common.loader;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetKey;
import com.jme3.asset.AssetLocator;
import com.jme3.asset.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jp.co.brisatro.mms.tinyar.JmeSystem;

/**
 * Finds the application's own assets (motion/*.anm, Textures/Sky/...).
 */
public class AndroidAssetLocator implements AssetLocator {

    public void setRootPath(String rootPath) {
    }

    public AssetInfo locate(AssetManager manager, AssetKey key) {
	final String name = key.getName().startsWith("/") ? key.getName().substring(1) : key.getName();
	try {
	    // Opening and closing at once is the existence test: an IOException means the asset is
	    // absent, and null lets other locators try.
	    JmeSystem.getActivity().getAssets().open(name).close();
	} catch (IOException e) {
	    return null;
	}
	return new AssetInfo(manager, key) {
	    public InputStream openStream() {
		try {
		    return JmeSystem.getActivity().getAssets().open(name);
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
	    }
	};
    }
}
