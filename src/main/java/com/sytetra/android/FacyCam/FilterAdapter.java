package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists filter icons, each loaded from prefix and position, and keeps a highlight on one row.
 */
public class FilterAdapter extends BaseAdapter {

	private List<String> filterNames = new ArrayList<String>();
	private String prefix = "";
	private int normalColor = Color.TRANSPARENT;
	private int tintColor = 0xC8F66382;
	private int selectedColor = 0xA0404040;
	private int shadowColor = 0xFF848483;
	private int dimColor = 0xFF4C8EFC;
	private int selectedIndex = -1;
	private View selectedView = null;
	private Bitmap overlayBitmap = null;

	private Context context;
	private LayoutInflater inflater;

	private static class ViewHolder {
		public ImageView image;
		public TextView label;
		public ImageView highlight;

	}

	public FilterAdapter(Context context, List<String> filterNames,
			int selindex) {
		this.context = context;
		this.filterNames = filterNames;
		this.selectedIndex = selindex;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setPrefix(String aprefix) {
		prefix = aprefix;
	}

	public void setOverlay(Bitmap bitmap) {
		overlayBitmap = bitmap;
	}

	/**
	 * oview must carry a ViewHolder tag, as views from getView do; the previous highlight is
	 * cleared first.
	 */
	public void select(int selindex, View oview) {
		try {
			if (selectedView != null) {
				ViewHolder oldholder = (ViewHolder) selectedView.getTag();
				oldholder.highlight.setBackgroundColor(normalColor);
			}
			this.selectedIndex = selindex;
			selectedView = oview;
			ViewHolder holder = (ViewHolder) selectedView.getTag();
			holder.highlight.setBackgroundColor(selectedColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need to reinflate it. We only inflate a new View when the
		// convertView
		// supplied by ListView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_filter, parent, false);

			// Creates a ViewHolder and store references to the children
			// views we want to bind data to.
			holder = new ViewHolder();
			holder.image = convertView
					.findViewById(R.id.imageView);
			holder.label = convertView.findViewById(R.id.textView);
			holder.highlight = convertView
					.findViewById(R.id.imageOver);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}

		String filterName = filterNames.get(position);
		Bitmap iconBitmap = ResMgr.getBitmapPath(
				String.format("%s/%02d-%s.png", prefix, position, filterName), 1);

		// Draws directly into the loaded icon, which must be mutable for Canvas, each time row 0
		// is bound.
		if (overlayBitmap != null && position == 0) {
			// draw the overlay onto the first icon
			Canvas canvas = new Canvas(iconBitmap);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			int dw = overlayBitmap.getWidth();
			int dh = overlayBitmap.getHeight();
			// Crops the top-left square, e.g. 300×200 becomes 200×200, then scales it to the icon
			// size.
			dw = Math.min(dw, dh);
			dh = Math.min(dw, dh);
			Rect src = new Rect(0, 0, dw, dh);
			Rect dst = new Rect(0, 0, iconBitmap.getWidth(),
					iconBitmap.getHeight());
			canvas.drawBitmap(overlayBitmap, src, dst, paint);
		}
		holder.image.setImageBitmap(iconBitmap);
		holder.label.setText(filterName);

		if (selectedIndex == position) {
			holder.highlight.setBackgroundColor(selectedColor);
			// Remembers the view bound to the selected row so select() can clear its highlight
			// later.
			selectedView = convertView;
		} else {
			holder.highlight.setBackgroundColor(normalColor);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return filterNames.size();
	}

	@Override
	public Object getItem(int index) {
		// Always null; callers work by position.
		return null;
	}

	@Override
	public long getItemId(int index) {
		// The row id is the position.
		return index;
	}

}
