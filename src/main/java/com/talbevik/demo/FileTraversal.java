/*
 * Carries a list of file path strings through a Parcel: writeToParcel writes the list, and CREATOR
 * reads it back, in the same order, into a new instance's list.
 */
package com.talbevik.demo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The image file paths of one folder.
 */
public class FileTraversal implements Parcelable {
	public List<String> filecontent = new ArrayList<String>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(filecontent);
	}

	public static final Creator<FileTraversal> CREATOR = new Creator<FileTraversal>() {
		@Override
		public FileTraversal createFromParcel(Parcel source) {
			FileTraversal ft = new FileTraversal();
			// Reads into the field's existing empty list instead of replacing it.
			source.readStringList(ft.filecontent);
			return ft;
		}

		@Override
		public FileTraversal[] newArray(int size) {
			return new FileTraversal[size];
		}
	};
}
