/*
 * Gson exclusion rule that skips any field carrying the GsonIgnore annotation and never excludes a
 * whole class.
 */
package com.weibo.cd.base.util.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GsonExclusionStrategy implements ExclusionStrategy {

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes field) {
		return field.getAnnotation(GsonIgnore.class) != null;
	}
}
