/*
 * Adapts a fixed array of row texts and a parallel array of enabled flags to a ListView, building
 * a TextView per row or restyling a recycled one. The styling reads the public fields nightVision,
 * tablet and selectedIndex each time getView runs. Callers therefore change these fields and then
 * refresh the list. Taps arrive through a click listener on each enabled row's view, which passes
 * the row position to the EclipseListListener.
 */
package jp.co.norvirel.EclipseBook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the eclipse list as TextViews. Rows whose flag is false are greyed and take no tap;
 * the selected row is bold on a lighter background. A tap on a row calls the listener with its
 * position (the ListView has no item click listener of its own).
 */
public class EclipseListAdapter extends BaseAdapter {
	public interface EclipseListListener { void onEclipseSelected(int row); }
	public boolean nightVision, tablet;
	/**
	 * -1 matches no row, so no row is shown as selected.
	 */
	public int selectedIndex = -1;
	private final Context context;
	private final String[] rows;
	/**
	 * Must be as long as rows; isEnabled and getView index both arrays with the same position.
	 */
	private final boolean[] enabled;
	private final float density;
	private EclipseListListener listener;

	public EclipseListAdapter(Context context, String[] rows, boolean[] enabled, Resources resources) {
		this.context = context;
		this.rows = rows;
		this.enabled = enabled;
		// Density turns the dp padding into pixels: at density 2 a phone's 10 dp is 20 pixels.
		density = resources.getDisplayMetrics().density;
	}

	public void setListener(EclipseListListener listener) { this.listener = listener; }
	@Override public int getCount() { return rows.length; }
	@Override public Object getItem(int i) { return rows[i]; }
	@Override public long getItemId(int i) { return i; }
	@Override public boolean areAllItemsEnabled() { return false; }
	@Override public boolean isEnabled(int i) { return enabled[i]; }

	@Override
	public View getView(final int i, View v, ViewGroup parent) {
		// A recycled view is reused only if it is a TextView; every property is set again below
		// because it still carries the previous row's style.
		TextView t = v instanceof TextView ? (TextView) v : new TextView(context);
		t.setText(rows[i]);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, tablet ? 24 : 16);
		int pad = (int) ((tablet ? 14 : 10) * density);
		t.setPadding(pad, pad, pad, pad);
		boolean selected = i == selectedIndex;
		t.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		if (nightVision) {
			t.setTextColor(enabled[i] ? Color.rgb(120, 0, 0) : Color.rgb(45, 0, 0));
			t.setBackgroundColor(selected ? Color.rgb(40, 0, 0) : Color.TRANSPARENT);
		} else {
			t.setTextColor(enabled[i] ? Color.WHITE : Color.GRAY);
			t.setBackgroundColor(selected ? Color.rgb(0, 70, 130) : Color.TRANSPARENT);
		}
		t.setEnabled(enabled[i]);
		// The listener field is read when the row is tapped, not when the view is built, so a
		// setListener call after the list is shown still takes effect, and a null listener makes
		// taps do nothing.
		t.setOnClickListener(enabled[i] ? new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onEclipseSelected(i);
				}
			}
		} : null);
		// A recycled view may still be clickable from an enabled row, so clickability is set from
		// the flag every time.
		t.setClickable(enabled[i]);
		return t;
	}
}
