/*
 * Receives a float adjustment; progress reads 0 unless an implementer overrides it.
 */
package com.weibo.lib.render.extra;

public interface IAdjustable {
	default float getProgress(){
		return 0;
	}
	
	void adjust(float value);
}
