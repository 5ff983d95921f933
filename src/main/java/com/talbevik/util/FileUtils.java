package com.talbevik.util;

import java.io.File;

public class FileUtils {
	// Removes the characters a file name may not hold, and line breaks and tabs.
	public static String stringFilter(String s) {
		return s.replaceAll("[/\\\\:*?\"<>|\\r\\n\\t]", "");
	}

	public static boolean isFolderExist(String path) {
		return new File(path).isDirectory();
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFile(child.getPath());
		file.delete();
	}
}
