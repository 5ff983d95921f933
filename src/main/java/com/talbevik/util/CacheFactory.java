/*
 * Returns the DrawableCache singleton for type 0 and null otherwise.
 */
package com.talbevik.util;

public class CacheFactory {
	public static Cache getInstance(int type) {
		Cache mcache = null;
		if (type == 0)
			mcache = DrawableCache.getInstance();
		return mcache;
	}
}
