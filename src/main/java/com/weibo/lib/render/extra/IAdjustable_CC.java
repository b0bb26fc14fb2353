package com.weibo.lib.render.extra;

// Desugared companion holding the default implementation of IAdjustable.getProgress.
public final class IAdjustable_CC {
	/**
	 * Mirrors the interface default: always returns 0 regardless of the instance.
	 */
	public static float $default$getProgress(IAdjustable adjustable) {
		return 0.0F;
	}
}
