/*
 * Wraps child renderers so they act as one renderer. A texture from a child that is not an end
 * filter goes to every next filter, still tagged with its original sender. When an end filter
 * delivers, the group takes that filter's size and hands the texture to its own targets as coming
 * from the group. filters holds every child for destroy, reInitialize and setRenderSize, and each
 * list is locked on itself.
 */
package com.weibo.lib.render.extra;

import com.weibo.lib.glcore.FilterRender;
import com.weibo.lib.glcore.GLRender;
import com.weibo.lib.glcore.OnTextureAcceptableListener;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends FilterRender {
	protected final List<GLRender> endFilters;
	protected final List<GLRender> filters;
	protected final List<GLRender> nextFilters;

	public FilterGroup() {
		ArrayList arrayList = new ArrayList();
		this.filters = arrayList;
		this.nextFilters = new ArrayList();
		this.endFilters = new ArrayList();
	}

	@Override
	public void destroy() {
		super.destroy();
		synchronized (this.filters) {
			for (GLRender g : this.filters) {
				g.destroy();
			}
		}
	}

	@Override
	public void reInitialize() {
		synchronized (this.filters) {
			for (GLRender g : this.filters) {
				g.reInitialize();
			}
		}
	}

	@Override
	public void setRenderSize(int width, int height) {
		synchronized (this.filters) {
			for (GLRender g : this.filters) {
				g.setRenderSize(width, height);
			}
		}
	}

	@Override
	public void onTextureAcceptable(int texture, GLRender renderer) {
		// runOnDraw tasks run before the texture is routed and runOnDrawEnd tasks after it, once
		// for each delivered texture.
		runPendingOnDrawTasks(this.runOnDraw);
		if (this.endFilters.contains(renderer)) {
			setWidth(renderer.getWidth());
			setHeight(renderer.getHeight());
			synchronized (this.targets) {
				for (OnTextureAcceptableListener onTextureAcceptableListener : targets) {
					onTextureAcceptableListener.onTextureAcceptable(texture, this);
				}
			}
		} else {
			synchronized (this.nextFilters) {
				for (GLRender nextFilter : this.nextFilters) {
					// The original sender is passed on instead of the group, so a receiver such as
					// BatchFilter can still place the texture by its sender.
					nextFilter.onTextureAcceptable(texture, renderer);
				}
			}
		}
		runPendingOnDrawTasks(this.runOnDrawEnd);
	}

	public void addFilter(GLRender renderer) {
		synchronized (this.filters) {
			if (!this.filters.contains(renderer)) {
				this.filters.add(renderer);
			}
		}
	}

	/**
	 * nextFilters has no duplicate check, so adding a renderer twice delivers each texture to it
	 * twice, while filters still holds it once; the lock on nextFilters is held while filters is
	 * locked.
	 */
	public void addNextFilter(GLRender renderer) {
		synchronized (this.nextFilters) {
			this.nextFilters.add(renderer);
			addFilter(renderer);
		}
	}

	public void addEndFilter(GLRender renderer) {
		synchronized (this.endFilters) {
			this.endFilters.add(renderer);
			addFilter(renderer);
		}
	}

	/**
	 * Returns the live list, not a copy; the group itself locks on this list while iterating.
	 */
	public List<GLRender> getFilters() {
		return this.filters;
	}
}
