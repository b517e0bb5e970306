/*
 * Turns any image BitmapFactory can decode into a jME RGBA8 image by copying the bitmap's ARGB
 * pixels into a direct byte buffer, in reversed row order when the TextureKey asks for flipY.
 */
package info.alvorio.mms.assetmanager.common.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetLoader;
import com.jme3.asset.TextureKey;
import com.jme3.texture.Image;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes png, jpg, bmp, gif and the sphere maps (sph, spa) through BitmapFactory into an RGBA8
 * image, flipped when the texture key asks for it.
 */
public class AndroidImageLoader implements AssetLoader {

    public Object load(AssetInfo info) throws IOException {
	boolean flip = info.getKey() instanceof TextureKey && ((TextureKey) info.getKey()).isFlipY();
	Bitmap bitmap;
	InputStream in = info.openStream();
	try {
	    bitmap = BitmapFactory.decodeStream(in);
	} finally {
	    in.close();
	}
	if (bitmap == null) {
	    throw new IOException("cannot decode " + info.getKey());
	}
	int w = bitmap.getWidth();
	int h = bitmap.getHeight();
	int[] pixels = new int[w * h];
	bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
	// The pixels are already copied, so the bitmap's memory is freed before the buffer is filled.
	bitmap.recycle();
	ByteBuffer data = BufferUtils.createByteBuffer(w * h * 4);
	for (int y = 0; y < h; ++y) {
	    int row = flip ? h - 1 - y : y;
	    for (int x = 0; x < w; ++x) {
		int p = pixels[row * w + x];
		// Reorders ARGB into R, G, B, A bytes; for example, 0x80FF0000 becomes FF 00 00 80.
		data.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
	    }
	}
	// Rewinds the buffer so that Image reads it from the start.
	data.flip();
	return new Image(Image.Format.RGBA8, w, h, data, ColorSpace.sRGB);
    }
}
