/*
 * Binds saved-track rows to a list item layout, showing the name, a formatted distance, a
 * formatted start time and a fixed icon. When the cursor is empty it reports one row and draws a
 * disabled placeholder row with a "no saved items" message. The activity toggles a pause flag in
 * its onResume and onPause, and while the flag is set, row building and text binding are skipped.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

public class SavedTracksListAdapter extends SimpleCursorAdapter {
	// Add dummy row if cursor is empty
	private static final int MIN_ROWS = 1;
	private boolean mIsPaused;

	public SavedTracksListAdapter(Context context, Cursor cursor) {
		super(context, R.layout.common_list_item_saved, cursor, new String[] { "name", "totaldistance",
				"starttime", "_id" }, new int[] { R.id.line1, R.id.line2, R.id.indicator, R.id.icon });
	}

	@Override
	public int getCount() {
		// For example, 0 tracks gives 1 row and 5 tracks give 5 rows.
		int count = super.getCount();
		return (count >= MIN_ROWS) ? count : MIN_ROWS;
	}

	/**
	 * The real number of tracks, without the placeholder.
	 */
	public int getDownloadCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// While paused, a recycled view comes back as it is.
		if (mIsPaused && convertView != null) return convertView;
		
		View view;
		// A position past the cursor's count can only be the placeholder row.
		if (position < getCursor().getCount()) {
			view = super.getView(position, convertView, parent);
			view.findViewById(R.id.line2).setVisibility(View.VISIBLE);
			view.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
			view.findViewById(R.id.wrapper).setEnabled(true);
		} else {
			// We are trying to display the empty dummy view
			view = updateEmptyViewHolder(position, convertView);
		}
		return view;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		// Always show icon
		v.setBackgroundResource(R.drawable.my_topo_topo);
	}

	@Override
	public void setViewText(TextView v, String text) {
		if (mIsPaused) return;
		
		switch (v.getId()) {
			case R.id.indicator:
				// The start time is parsed as a long; the distance is parsed as a float and
				// truncated, so "1234.7" becomes 1234 before unit formatting.
				text = MapUtils.getSavedMapCreatedTime(Long.parseLong(text));
				break;
			case R.id.line2:
				int distance = (int)Float.parseFloat(text);
				text = UnitUtils.getDistanceString(distance) + " " + UnitUtils.getUnitString(distance);
				break;
		}
		super.setViewText(v, text);
	}


	public void onResume() {
		mIsPaused = false;
	}
	
	public void onPause() {
		mIsPaused = true;
	}
	
	/**
	 * A recycled view may have held a real row, so every field is cleared and the extra lines
	 * hidden; disabling the wrapper keeps the placeholder from reacting to taps.
	 */
	private View updateEmptyViewHolder(int position, View convertView) {
		if (convertView == null) {
			LayoutInflater layoutFactory = ApplicationGlobals.sLayoutFactory;

			convertView = layoutFactory.inflate(R.layout.common_list_item_saved, null);
		}

		View wrapperView = convertView.findViewById(R.id.wrapper);
		TextView title = (TextView)convertView.findViewById(R.id.line1);
		TextView summary = (TextView)convertView.findViewById(R.id.line2);
		TextView indicator = (TextView)convertView.findViewById(R.id.indicator);
		ImageView icon = (ImageView)convertView.findViewById(R.id.icon);

		title.setText(R.string.error_no_saved_items);
		summary.setText(null);
		indicator.setText(null);
		icon.setBackgroundDrawable(null);
				
		summary.setVisibility(View.GONE);
		indicator.setVisibility(View.GONE);
		

		wrapperView.setOnClickListener(null);
		wrapperView.setEnabled(false);
		wrapperView.setFocusable(false);
		wrapperView.setClickable(false);

		return convertView;
	}
}
