/*
 * Names a photo folder and holds its path and photo list. Two folders are equal when their paths
 * match, with two null paths counting as a match.
 */
package com.sytetra.android.FacyCam;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoFolder implements Serializable {

	private String name;
	private String path;
	private ArrayList<PhotoItem> items;

	public PhotoFolder(String aname, String apath, ArrayList<PhotoItem> aitems) {
		super();
		name = aname;
		path = apath;
		items = aitems;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public ArrayList<PhotoItem> getItems() {
		return items;
	}
	
	@Override
	public int hashCode() {
		// The hash follows the path and falls back to the identity hash when the path is null.
		int hash = super.hashCode();
		if (path != null)
			hash = path.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		boolean success = false;
		if (obj == null)
			return false;
		else if (!(obj instanceof PhotoFolder))
			return false;
		success = safeEquals(this.path, ((PhotoFolder) obj).getPath());
		return success;
	}
	
	/**
	 * String equality that accepts nulls: two nulls match, and a null never matches a non-null.
	 */
	public boolean safeEquals(String a, String b) {
		if (a == null) {
			return b == null ? true : false;
		}
		return a.equals(b);
	}

}
