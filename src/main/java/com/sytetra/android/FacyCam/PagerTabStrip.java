/*
 * Shows a horizontally scrolling row of text tabs tied to a ViewPager and keeps the two in step
 * both ways. setViewPager registers a page-change listener and builds one TextView per adapter
 * page inside the strip's single LinearLayout. A tap on a tab sets the pager's current item. Every
 * page change, from a tap or a swipe, then goes through selectTab, which restyles all the tabs and
 * centres the chosen one. setTabBackground must be called before setViewPager for it to affect the
 * tabs.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrolling row of tabs for a ViewPager: one tab per page titled with the adapter's page title.
 * A tap selects that page; the current page's tab is marked (selected, white bold text).
 */
public class PagerTabStrip extends HorizontalScrollView {
	private LinearLayout tabsLayout;
	private ViewPager pager;
	private int tabBackground = 0;

	public PagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the tab row to at least the strip's width when the tabs together are narrower.
		setFillViewport(true);
		tabsLayout = new LinearLayout(context);
		addView(tabsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** Background resource of every tab, used by the tabs setViewPager builds. */
	public void setTabBackground(int resId) {
		tabBackground = resId;
	}

	public void setViewPager(ViewPager vp) {
		pager = vp;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});

		// Clears the tabs of any earlier call, so calling setViewPager again rebuilds the tabs
		// instead of adding a second set.
		tabsLayout.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// 16 dp of side padding in pixels; at density 2.0 that is 32 px.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, 0, pad, 0);
			tab.setBackgroundResource(tabBackground);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			tabsLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Marks the current page at once, because onPageSelected fires only on later changes.
		selectTab(pager.getCurrentItem());
	}

	/** Marks the tab of the given page and scrolls it to the middle of the strip. */
	private void selectTab(int position) {
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabsLayout.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? Color.WHITE : Color.GRAY);
			tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
		}
		View cur = tabsLayout.getChildAt(position);
		// The null check covers a position that has no tab, such as when the adapter is empty.
		// Example of centring: a tab at left 300 with width 100 in a 400-wide strip gives 300 -
		// (400 - 100) / 2 = 150; a negative result is clamped by the scroll view.
		if (cur != null)
			smoothScrollTo(cur.getLeft() - (getWidth() - cur.getWidth()) / 2, 0);
	}
}
