/*
 * Feeds a grid one ImageView per asset image path, each cell 64 dp tall. setItems replaces the
 * list and the decode sample, and setSquareItems switches between cropping and fitting; both
 * refresh the grid. getView reuses views and decodes the bitmap through ResMgr each time it binds
 * a cell.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of asset images: one cell of getItemSize() per asset path.
 */
public class StickerAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> paths = new ArrayList<String>();
    private final int itemSize;
    private boolean squareItems = false;
    private int sample = 1;

    public StickerAdapter(Context context) {
        this.context = context;
        // Converted once here. AppUtil.init must already have run, because dp2Px reads AppUtil's
        // context.
        itemSize = AppUtil.dp2Px(64.0f);
    }

    /** Square items fill their cell (cropped); others fit inside it. */
    public void setSquareItems(boolean square) {
        squareItems = square;
        notifyDataSetChanged();
    }

    /** Lists the asset images, each decoded at 1/sample of its size (1 for thumbnails). */
    public void setItems(List<String> assetPaths, int sample) {
        paths.clear();
        paths.addAll(assetPaths);
        // A sample below 1 is raised to 1, so 0 or a negative value decodes at full size.
        this.sample = Math.max(1, sample);
        notifyDataSetChanged();
    }

    public int getItemSize() {
        return itemSize;
    }

    public int getItemHeight() {
        return itemSize;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the grid's old view when one is given. Only a new view gets the fixed cell height
        // and padding, since reused views keep theirs.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
            imageView.setPadding(4, 4, 4, 4);
        }
        // Set on every bind, because a reused view may have been set up before setSquareItems
        // changed the mode.
        imageView.setScaleType(squareItems ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The bitmap is decoded again on every bind; this adapter keeps no cache.
        imageView.setImageBitmap(ResMgr.getBitmapPath(paths.get(position), sample));
        return imageView;
    }
}
