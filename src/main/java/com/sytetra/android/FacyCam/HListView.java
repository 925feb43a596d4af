/*
 * Lays out every adapter view once in a horizontal LinearLayout inside a scroll view, as a list
 * without recycling. A DataSetObserver rebuilds the whole row on each adapter change. Each child
 * gets its own click listener that reports its position and item id to the item click listener.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal list: one row of the adapter's views in a scroller; a tap on a view goes to the
 * item click listener (with no parent AdapterView).
 */
public class HListView extends HorizontalScrollView {
    private final LinearLayout itemsLayout;
    private ListAdapter adapter = null;
    private AdapterView.OnItemClickListener itemClickListener = null;

    /**
     * A change in the adapter data empties the row and builds all of its views again.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillItems();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so that its changes no longer rebuild this row; the new
        // adapter must not be null.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fillItems();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    private void fillItems() {
        // Every view is rebuilt, so any state kept in the old child views is lost on each change.
        itemsLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // No convertView is passed, so the adapter must make a fresh view each time.
            final View view = adapter.getView(i, null, itemsLayout);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The listener is read at click time, so one set after filling still
                        // receives the taps; the parent argument is always null.
                        itemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
                    }
                }
            });
            itemsLayout.addView(view);
        }
    }
}
