package com.weibo.lib.render.extra;

import com.weibo.lib.glcore.GlFilter;
import com.weibo.lib.glcore.GlRenderer2;
import com.weibo.lib.glcore.OnTextureAcceptableListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a sub-graph of renderers as one filter: input goes to the next filters, and output from
 * the end filters leaves through this group's own targets.
 */
public class FilterGroup extends GlFilter {
	/**
	 * Only textures produced by these members are forwarded to the group's targets.
	 */
	protected final List<GlRenderer2> endFilters;
	/**
	 * Every member, no duplicates; lifecycle calls (destroy, reInitialize, setRenderSize) are
	 * fanned out over this list.
	 */
	protected final List<GlRenderer2> filters;
	/**
	 * Entry members that receive the group's incoming texture.
	 */
	protected final List<GlRenderer2> nextFilters;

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
			for (GlRenderer2 g : this.filters) {
				g.destroy();
			}
		}
	}

	@Override
	public void reInitialize() {
		synchronized (this.filters) {
			for (GlRenderer2 g : this.filters) {
				g.reInitialize();
			}
		}
	}

	@Override
	public void setRenderSize(int width, int height) {
		synchronized (this.filters) {
			for (GlRenderer2 g : this.filters) {
				g.setRenderSize(width, height);
			}
		}
	}

	@Override
	public void onTextureAcceptable(int texture, GlRenderer2 glRenderer2) {
		runPendingOnDrawTasks(this.runOnDraw);
		if (this.endFilters.contains(glRenderer2)) {
			setWidth(glRenderer2.getWidth());
			setHeight(glRenderer2.getHeight());
			synchronized (this.targets) {
				for (OnTextureAcceptableListener onTextureAcceptableListener : targets) {
					onTextureAcceptableListener.onTextureAcceptable(texture, this);
				}
			}
		} else {
			synchronized (this.nextFilters) {
				for (GlRenderer2 nextFilter : this.nextFilters) {
					// The original sender is passed on unchanged, not this group.
					nextFilter.onTextureAcceptable(texture, glRenderer2);
				}
			}
		}
		runPendingOnDrawTasks(this.runOnDrawEnd);
	}

	public void addFilter(GlRenderer2 glRenderer2) {
		synchronized (this.filters) {
			if (!this.filters.contains(glRenderer2)) {
				this.filters.add(glRenderer2);
			}
		}
	}

	public void addNextFilter(GlRenderer2 glRenderer2) {
		synchronized (this.nextFilters) {
			this.nextFilters.add(glRenderer2);
			// Also registered in filters so it receives lifecycle calls; duplicates in nextFilters
			// are not checked, so adding twice delivers input twice.
			addFilter(glRenderer2);
		}
	}

	public void addEndFilter(GlRenderer2 glRenderer2) {
		synchronized (this.endFilters) {
			this.endFilters.add(glRenderer2);
			addFilter(glRenderer2);
		}
	}

	public List<GlRenderer2> getFilters() {
		return this.filters;
	}
}
