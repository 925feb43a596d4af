/*
 * Supplies a GridView-style list with one square, centre-cropped ImageView per photo. The size is
 * a third of the screen width, and each file is decoded at that size so that full images are not
 * loaded. Views are reused through convertView, but the bitmap is decoded again on every bind.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sytetra.android.FacyCam.libapi.BitmapHelper;

import java.util.ArrayList;

/**
 * Grid adapter of an album: one square thumbnail per photo, decoded at cell size. Position i
 * shows photos.get(i).
 */
public class GalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PhotoItem> photos;
	private int cellSize;

	public GalleryAdapter(Context c, ArrayList<PhotoItem> aphotos) {
		context = c;
		photos = aphotos;
		// three columns across the screen
		cellSize = c.getResources().getDisplayMetrics().widthPixels / 3;
	}

	public int getCount() {
		return photos.size();
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its size and scale type, so only a new view needs them set.
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Decoding runs on the calling UI thread each time a cell comes into view, and the old
		// bitmap is not recycled here.
		iv.setImageBitmap(BitmapHelper.decodeBitmapFromFile(photos.get(position).getPath(), cellSize, cellSize));
		return iv;
	}
}
