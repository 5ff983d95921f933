package com.talbevik.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDCardPathHelper {
	// Root paths of the storage volumes the app can use, the primary one first.
	public static String[] StorePathList(Context context) {
		List<String> paths = new ArrayList<String>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir == null)
				continue;
			String p = dir.getAbsolutePath();
			int i = p.indexOf("/Android/data/");
			paths.add(i > 0 ? p.substring(0, i) : p);
		}
		return paths.toArray(new String[paths.size()]);
	}
}
