/*
 * Draws the incoming texture together with a fixed set of extra images, loaded from drawable
 * resource ids or asset names. The setters choose the source and size the arrays, with
 * textureCount equal to the number of sources plus one for the input. Each delivered texture first
 * loads any missing extra textures, going through bitmapCache when one exists. The frame is then
 * drawn at the sender's size, with inputImageTexture2 onward bound to texture units 1 onward.
 * destroy deletes the generated textures, so they are uploaded again on the next delivery.
 */
package com.weibo.lib.render.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;
import com.weibo.lib.glcore.util.Path;
import com.weibo.lib.glcore.util.BitmapUtil;

public class MultiTextureFilter extends FilterRender {
	protected String[] assetNames;
	protected Bitmap[] bitmaps;
	protected Context context;
	protected int[] resourceIds;
	protected int[] textureIds;
	protected int[] textureLocations;
	/**
	 * A count of 1 means there are no extra textures, so the loops in the shader methods and in
	 * onTextureAcceptable do nothing.
	 */
	protected int textureCount = 1;

	public MultiTextureFilter() {
	}

	public MultiTextureFilter(Context context, int[] resourceIds) {
		setResources(context, resourceIds);
	}

	public MultiTextureFilter(Context context, String[] assetNames) {
		setAssetNames(context, assetNames);
	}

	/**
	 * Passing null resets textureCount to 1 but keeps the earlier arrays. assetNames is not
	 * cleared, and resource ids win when both are set because onTextureAcceptable checks them
	 * first.
	 */
	public void setResources(Context context, int[] resourceIds) {
		this.context = context;
		if (resourceIds != null) {
			this.textureCount = resourceIds.length + 1;
			this.textureLocations = new int[resourceIds.length];
			this.textureIds = new int[resourceIds.length];
			this.bitmaps = new Bitmap[resourceIds.length];
			this.resourceIds = resourceIds;
			return;
		}
		this.textureCount = 1;
	}

	/**
	 * Passing null resets textureCount to 1; a previously set resourceIds array still takes
	 * priority over these names.
	 */
	public void setAssetNames(Context context, String[] assetNames) {
		this.context = context;
		if (assetNames != null) {
			this.textureCount = assetNames.length + 1;
			this.textureLocations = new int[assetNames.length];
			this.textureIds = new int[assetNames.length];
			this.bitmaps = new Bitmap[assetNames.length];
			this.assetNames = assetNames;
			return;
		}
		this.textureCount = 1;
	}

	/**
	 * Each nonzero id is deleted and zeroed, which is what makes onTextureAcceptable load that
	 * slot again; the bitmaps stay in place.
	 */
	private void releaseTextures() {
		if (this.textureIds != null) {
			int i = 0;
			while (true) {
				int[] ids = this.textureIds;
				if (i >= ids.length) {
					return;
				}
				if (ids[i] != 0) {
					GLES20.glDeleteTextures(1, new int[]{ids[i]}, 0);
					this.textureIds[i] = 0;
				}
				i++;
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		releaseTextures();
	}

	@Override
	public void onTextureAcceptable(int texture, GLRender renderer) {
		this.inputTextureId = texture;
		// Slots with a nonzero id are skipped, so each slot is loaded once until releaseTextures
		// clears it.
		if (this.textureCount > 1) {
			int index = 0;
			while (true) {
				int[] ids = this.textureIds;
				if (index >= ids.length) {
					break;
				}
				if (ids[index] == 0) {
					String path = "";
					if (this.resourceIds != null) {
						int resourceId = this.resourceIds[index];
						// The resource id is wrapped into a path string, and that string serves
						// both as the load path and as the bitmap cache key.
						path = Path.DRAWABLE.wrap("" + resourceId);
					} else if (this.assetNames != null) {
						path = this.assetNames[index];
					}
					Bitmap[] bitmapArray = this.bitmaps;
					// A held bitmap that is not recycled is reused; otherwise the cache is tried
					// before loading from the context.
					if (bitmapArray[index] == null || bitmapArray[index].isRecycled()) {
						if (this.bitmapCache != null) {
							Bitmap bitmap = this.bitmapCache.get(path);
							if (bitmap == null || bitmap.isRecycled()) {
								this.bitmaps[index] = BitmapUtil.loadBitmap(this.context, path);
								// A freshly loaded bitmap is stored under its path so later loads
								// of that path can take it from the cache.
								this.bitmapCache.put(path, this.bitmaps[index]);
							} else {
								this.bitmaps[index] = bitmap;
							}
						} else {
							this.bitmaps[index] = BitmapUtil.loadBitmap(this.context, path);
						}
					}
					// A new texture is uploaded even when the bitmap was reused, and the bitmap
					// stays referenced after the upload.
					this.textureIds[index] = BitmapUtil.loadTexture(this.bitmaps[index]);
				}
				index++;
			}
		}
		setWidth(renderer.getWidth());
		setHeight(renderer.getHeight());
		drawFrame();
	}

	@Override
	protected void initShaderHandles() {
		super.initShaderHandles();
		int i = 0;
		while (true) {
			int count = this.textureCount;
			// Runs textureCount - 1 times; for example, two asset names give a count of 3 and look
			// up inputImageTexture2 and inputImageTexture3.
			if (i >= count - 1) {
				return;
			}
			int[] locations = this.textureLocations;
			locations[i] = GLES20.glGetUniformLocation(this.programHandle, "inputImageTexture" + (i + 2));
			i++;
		}
	}

	@Override
	protected void passShaderValues() {
		super.passShaderValues();
		int i = 0;
		while (true) {
			int count = this.textureCount;
			if (i >= count - 1) {
				return;
			}
			// Slot i is bound on unit i + 1, and glUniform1i passes that same unit number to the
			// sampler.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[i]);
			GLES20.glUniform1i(this.textureLocations[i], i + 1);
			i++;
		}
	}
}
