/*
 * Frame layout that forces its content box to a given width-to-height ratio by shrinking one side
 * of the space the parent offers. setAspectRatio stores the ratio and requests a new layout pass,
 * and onMeasure then rewrites the specs. Until a positive ratio is set, it measures like a plain
 * FrameLayout.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectLayout extends FrameLayout {
	/**
	 * -1 means unset; onMeasure acts only on values above 0.
	 */
	private double aspectRatio = -1;
	
	public AspectLayout(Context context) {
		super(context);
	}
	public AspectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setAspectRatio(double ratio) {
	    // negative ratios are ignored
	    if (!(ratio < 0) && aspectRatio != ratio) {
	        aspectRatio = ratio;
	        requestLayout();
	    }
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int previewWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int previewHeight = MeasureSpec.getSize(heightMeasureSpec);

	    // Get the padding of the border background.
	    int hPadding = getPaddingLeft() + getPaddingRight();
	    int vPadding = getPaddingTop() + getPaddingBottom();

	    // Resize the preview frame with correct aspect ratio.
	    previewWidth -= hPadding;
	    previewHeight -= vPadding;

	    // Zoom the preview frame.
	    if (aspectRatio > 0) {
	        double viewRatio = (double)previewWidth / previewHeight;
	        // Positive when the target is wider than the space. For example, 1080x1920 with ratio
	        // 0.75 gives viewRatio 0.5625 and zoomFactor 0.333, so height becomes 1080/0.75 = 1440
	        // and width stays 1080.
	        double zoomFactor = aspectRatio / viewRatio - 1;

	        // leave the measure specs unchanged when within 1%
	        if (!(Math.abs(zoomFactor) < 0.01)) {
	            if (zoomFactor > 0) {
	            	previewHeight = (int)(previewWidth / aspectRatio);
	            } else{
	            	previewWidth = (int)(previewHeight * aspectRatio);
	            }
	            // Padding is added back so the exact specs cover the whole padded view while the
	            // content area keeps the ratio.
	            previewWidth += hPadding;
	            previewHeight += vPadding;

	            widthMeasureSpec = MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY);
	            heightMeasureSpec = MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY);
	        }
	    }

	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
