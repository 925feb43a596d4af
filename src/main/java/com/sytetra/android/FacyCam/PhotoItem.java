/*
 * Holds one photo's file path and modified time, can be serialized, and orders items newest first.
 */
package com.sytetra.android.FacyCam;

import java.io.Serializable;

/**
 * One photo of an album: its file path and its modified time in ms. Sorts newest first.
 */
public class PhotoItem implements Serializable, Comparable<PhotoItem> {
	private String path;
	private long modified;

	public PhotoItem(String apath, long amodified) {
		path = apath;
		modified = amodified;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(PhotoItem another) {
		// The arguments are swapped from the usual order, so a later time sorts first: 2000 comes
		// before 1000.
		return Long.compare(another.modified, modified);
	}
}
