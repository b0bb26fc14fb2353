/*
 * Collects textures from several upstream renderers and draws once when batchSize distinct senders
 * have delivered. orderedFilters decides where each sender's texture is bound. Position 0, or a
 * sender missing from the list, becomes inputTextureId. Position n becomes uniform
 * inputImageTexture(n+1) on texture unit n. receivedFilters records who has delivered since the
 * last draw and is cleared after each draw, while textureIds keeps the last texture per slot
 * across rounds.
 */
package com.weibo.lib.render.extra;

import android.opengl.GLES20;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;

import java.util.ArrayList;
import java.util.List;

public class BatchFilter extends FilterRender {
	private int batchSize;
	protected List<GLRender> orderedFilters;
	protected List<GLRender> receivedFilters;
	private int[] textureIds;
	private int[] textureLocations;

	/**
	 * batchSize counts the primary input too, so the extra arrays hold batchSize - 1 entries; for
	 * example, 3 gives two extra slots. It must be at least 1, or the arrays get a negative size.
	 */
	public BatchFilter(int batchSize) {
		this.batchSize = batchSize;
		this.textureLocations = new int[batchSize - 1];
		this.textureIds = new int[batchSize - 1];
		this.receivedFilters = new ArrayList(batchSize);
		this.orderedFilters = new ArrayList(batchSize);
	}

	@Override
	public synchronized void onTextureAcceptable(int texture, GLRender renderer) {
		if (!this.receivedFilters.contains(renderer)) {
			this.receivedFilters.add(renderer);
		}
		// The first ordered filter, or any sender not in the order, feeds inputTextureId; position n >
		// 0 fills extra slot n - 1.
		int lastIndexOf = this.orderedFilters.lastIndexOf(renderer);
		if (lastIndexOf <= 0) {
			this.inputTextureId = texture;
		} else {
			this.textureIds[lastIndexOf - 1] = texture;
		}
		// The sender that completes the batch sets the output size. A repeat delivery from one
		// sender before completion only overwrites its texture and is not counted again.
		if (this.receivedFilters.size() == this.batchSize) {
			setWidth(renderer.getWidth());
			setHeight(renderer.getHeight());
			drawFrame();
			this.receivedFilters.clear();
		}
	}

	@Override
	protected void initShaderHandles() {
		super.initShaderHandles();
		int i = 0;
		while (true) {
			int count = this.batchSize;
			if (i >= count - 1) {
				return;
			}
			int[] locations = this.textureLocations;
			// Slot i looks up inputImageTexture(i+2), so slot 0 maps to inputImageTexture2.
			locations[i] = GLES20.glGetUniformLocation(this.programHandle, "inputImageTexture" + (i + 2));
			i++;
		}
	}

	@Override
	protected void passShaderValues() {
		super.passShaderValues();
		int i = 0;
		while (true) {
			int count = this.batchSize;
			if (i >= count - 1) {
				return;
			}
			// Slot i uses texture unit i + 1, which keeps unit 0 out of these bindings; the same
			// number is passed as the sampler value.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[i]);
			GLES20.glUniform1i(this.textureLocations[i], i + 1);
			i++;
		}
	}

	public void clearOrderedFilters() {
		this.orderedFilters.clear();
	}

	public void addFilter(GLRender renderer) {
		if (!this.orderedFilters.contains(renderer)) {
			this.orderedFilters.add(renderer);
		}
	}

	/**
	 * An existing entry is removed first, and index is then applied to the shortened list, so it
	 * must lie between 0 and that size or List.add throws.
	 */
	public void insertFilter(GLRender renderer, int index) {
		if (this.orderedFilters.contains(renderer)) {
			this.orderedFilters.remove(renderer);
		}
		this.orderedFilters.add(index, renderer);
	}
}
