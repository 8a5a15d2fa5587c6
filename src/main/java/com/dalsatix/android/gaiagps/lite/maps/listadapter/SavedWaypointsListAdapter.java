/*
 * Fills a list with the saved waypoints loaded from the database, and shows one disabled
 * placeholder row when there are none. updateListFromDatabase must run before the list asks for
 * rows: getCount returns 0 while the array is null, but getView and getDownloadCount read the
 * array directly. Each row caches its child views in a ViewHolder, which is set as the tag on both
 * the row and its wrapper view. A single shared click listener reads that tag to get the waypoint
 * id and opens the details activity. Each row also builds its own context menu, whose actions are
 * keyed by the same id.
 */
package com.dalsatix.android.gaiagps.lite.maps.listadapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

public class SavedWaypointsListAdapter extends BaseAdapter {

	/**
	 * Keeps at least one row in the list, so the empty-state message has a row to appear in.
	 */
	private static final int MIN_ROWS = 1;
	
	private Activity mActivity;
	private ListItemClickListener mListItemClickListener;
	/**
	 * Stays null until updateListFromDatabase first runs, and each reload replaces the whole
	 * array.
	 */
	private MapDownloadInfo[] mWaypointDownloadInfoList;
	
	public SavedWaypointsListAdapter(Activity activity) {
		mActivity = activity;
		// One listener serves every row; it finds the tapped waypoint from the view's tag, not
		// from captured state.
		mListItemClickListener = new ListItemClickListener();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = ApplicationGlobals.sLayoutFactory.inflate(R.layout.common_list_item_saved, null);
			viewHolder = new ViewHolder(convertView, position);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
			// A recycled row's holder was built for some other position, so the position is
			// refreshed here.
			viewHolder.mPosition = position;
		}

		// Positions past the array's end only occur when the array is empty, because getCount pads
		// to MIN_ROWS; with zero waypoints, position 0 gets the placeholder.
		if (position < mWaypointDownloadInfoList.length) {
			updateViewHolder(position, viewHolder);
		} else {
			updateEmptyViewHolder(position, viewHolder);
		}
		return convertView;
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		// Returns the boxed position, not the MapDownloadInfo at that position.
		return position;
	}

	/**
	 * Unlike getCount, gives the real number of waypoints without padding, so it returns 0 when
	 * the list is empty.
	 */
	public int getDownloadCount() {
		return mWaypointDownloadInfoList.length;
	}

	public int getCount() {
		// Examples: a null array gives 0 rows, an empty array gives 1 placeholder row, and 5
		// waypoints give 5 rows.
		return (null == mWaypointDownloadInfoList) ? 0 : 
				mWaypointDownloadInfoList.length < MIN_ROWS ? MIN_ROWS : mWaypointDownloadInfoList.length;
	}
	
	public void updateListFromDatabase() {
		if(ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "saved waypoint adapter updating list from db");
		}
		// Selects only records whose resource_type equals 2, with the value passed as a bound
		// selection argument.
		mWaypointDownloadInfoList = MapUtils.getMapDownloadInfoArr("resource_type =? ", 
				new String[] {Integer.toString(2)}, false);
		
		if(ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "saved waypoints count " + mWaypointDownloadInfoList.length);
		}

	}
	
	private void updateViewHolder(final int position, ViewHolder viewHolder) {

		final View wrapperView = viewHolder.mWrapperView;
		TextView title = viewHolder.mTitle;
		TextView summary = viewHolder.mSummary;
		TextView indicator = viewHolder.mIndicator;
		ImageView icon = viewHolder.mIcon;
		final MapDownloadInfo mapDownloadInfo  = mWaypointDownloadInfoList[position];
		
		title.setText(mapDownloadInfo.mTitle);
		wrapperView.setOnClickListener(null);
		
		summary.setText(MapUtils.getSavedMapDescription(mActivity.getString(R.string.msg_download_map_description), mapDownloadInfo.mLatitude, mapDownloadInfo.mLongitude));
		indicator.setText(MapUtils.getSavedMapCreatedTime(mapDownloadInfo.mCreatedTime));

		wrapperView.setOnClickListener(mListItemClickListener);
		
		// A new listener is created on every bind and captures this row's mapDownloadInfo, so
		// after recycling the menu always matches the waypoint currently shown. Each item uses its
		// string resource as the group id and the waypoint id as the item id, so a handler can
		// tell both the action and the target.
		wrapperView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(mapDownloadInfo.mTitle);
				menu.add(R.string.download_action_open_main_map, mapDownloadInfo.mId, 0, R.string.download_action_open_main_map);

				// Only enable guidance option if current location is available.
				boolean enableGuidance = (null != ApplicationUtils.getLastKnownLocation(mActivity));
				
				if (enableGuidance) {
					menu.add(R.string.menu_waypoint_guidance, mapDownloadInfo.mId, 0, R.string.menu_waypoint_guidance);
				}
				
				menu.add(R.string.download_action_delete, mapDownloadInfo.mId, 0, R.string.download_action_delete);
				menu.add(R.string.download_action_rename, mapDownloadInfo.mId, 0, R.string.download_action_rename);
			}
		});

		// Brings back the summary and indicator, which updateEmptyViewHolder sets to GONE when
		// this row was last used as the placeholder.
		icon.setVisibility(View.VISIBLE);
		summary.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.VISIBLE);
		icon.setBackgroundResource(R.drawable.waypoint);
		// ListItemClickListener reads this id to choose which waypoint's details to open.
		viewHolder.id = mapDownloadInfo.mId;
		// Restores the background and the enabled, focusable and clickable states that the
		// placeholder turns off.
		wrapperView.setBackgroundResource(android.R.drawable.menuitem_background);
		wrapperView.setEnabled(true);
		wrapperView.setFocusable(true);
		wrapperView.setClickable(true);
	}
	
	private void updateEmptyViewHolder(final int position, ViewHolder viewHolder) {
		final View wrapperView = viewHolder.mWrapperView;

		viewHolder.mTitle.setText(R.string.error_no_saved_items);
		viewHolder.mSummary.setText(null);
		viewHolder.mIndicator.setText(null);
		// The icon is blanked by clearing its background drawable rather than by hiding the view.
		viewHolder.mIcon.setBackgroundDrawable(null);

		viewHolder.mSummary.setVisibility(View.GONE);
		viewHolder.mIndicator.setVisibility(View.GONE);

		wrapperView.setOnClickListener(null);
		// The placeholder row cannot be clicked or focused, so it never opens details.
		wrapperView.setEnabled(false);
		wrapperView.setFocusable(false);
		wrapperView.setClickable(false);
	}
	/**
	 * Caches a row's child views and the id of the waypoint it shows, so recycled rows avoid
	 * repeated findViewById calls.
	 */
	private static class ViewHolder {
	
		int id;
		int mPosition;
		View mWrapperView;
		TextView mTitle;
		TextView mSummary;
		TextView mIndicator;
		ImageView mIcon;
	
		public ViewHolder(View convertView, int position) {

			mPosition = position;

			mWrapperView = convertView.findViewById(R.id.wrapper);
			mTitle = (TextView)convertView.findViewById(R.id.line1);
			mSummary = (TextView)convertView.findViewById(R.id.line2);
			mIndicator = (TextView)convertView.findViewById(R.id.indicator);
			mIcon = (ImageView)convertView.findViewById(R.id.icon);

			// Also tagged on the wrapper, because the click listener is attached to the wrapper
			// and reads the tag of the view it receives.
			mWrapperView.setTag(this);
			convertView.setTag(this);
		}
		
    }

	private class ListItemClickListener implements View.OnClickListener {
		public void onClick(View view) {

			// The view here is the wrapper, whose tag is the row's ViewHolder.
			ViewHolder viewHolder = (ViewHolder)view.getTag();

			// Open waypoint details activity
			int id = viewHolder.id;
			Intent intent = new Intent(mActivity, SavedResourceDetailsActivity.class);
			intent.putExtra("id.waypoint", id);
			mActivity.startActivity(intent);
		}
	}
}
