package jp.co.norvirel.EclipseBook;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class EclipseListAdapter extends BaseAdapter {
	public interface EclipseListListener { void onEclipseSelected(int row); }
	public boolean nightVision, tablet;
	public int selectedIndex = -1;
	private final Context context;
	private final String[] rows;
	private EclipseListListener listener;
	public EclipseListAdapter(Context context, String[] rows, boolean[] enabled, Resources resources) { this.context = context; this.rows = rows; }
	public void setListener(EclipseListListener listener) { this.listener = listener; }
	@Override public int getCount() { return rows.length; }
	@Override public Object getItem(int i) { return rows[i]; }
	@Override public long getItemId(int i) { return i; }
	@Override public View getView(int i, View v, ViewGroup parent) { TextView t = new TextView(context); t.setText(rows[i]); return t; }
}
