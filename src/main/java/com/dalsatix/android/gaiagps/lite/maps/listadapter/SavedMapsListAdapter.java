/*
 * Backs a list of saved map downloads read from the database, binding each to a reused row that
 * shows the title, status text, progress or creation time, a source icon, a tap action and a
 * status-dependent context menu. updateListFromDatabase must run before the list is displayed,
 * since getView and getDownloadCount read the array it fills. With no downloads, getCount still
 * reports one row, which getView renders as a disabled placeholder message. Tapping a row opens
 * the details screen for that download's id, or a dialog when the SD card is unavailable.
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
import com.dalsatix.android.gaiagps.lite.maps.SavedMapsListActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;

public class SavedMapsListAdapter extends BaseAdapter {
	
	/**
	 * Lowest row count reported once data is loaded, so an empty result still yields one
	 * placeholder row.
	 */
	private static final int MIN_ROWS = 1;
	
	private Activity mActivity;
	private ListItemClickListener mListItemClickListener;
	/**
	 * Null until updateListFromDatabase runs; getCount reports 0 rows in that state.
	 */
	private MapDownloadInfo[] mMapDownloadInfoList;
	
	public SavedMapsListAdapter(Activity activity) {
		mActivity = activity;
		mListItemClickListener = new ListItemClickListener();
	}
	
	/**
	 * Rows are inflated once and then reused. Each binding method sets visibility, listeners and
	 * clickability explicitly, so a reused row does not keep the state of whatever it showed
	 * before.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			view = ApplicationGlobals.sLayoutFactory.inflate(R.layout.common_list_item_saved, null);
			holder = new ViewHolder(view, position);
		} else {
			holder = (ViewHolder) view.getTag();
			holder.mPosition = position;
		}

		// Positions past the data are the padding row added by getCount; with an empty array,
		// position 0 becomes the placeholder.
		if (position < mMapDownloadInfoList.length) {
			updateViewHolder(position, holder);
		} else {
			updateEmptyViewHolder(position, holder);
		}
		return view;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the boxed position, not the MapDownloadInfo.
	 */
	public Object getItem(int position) {
		return position;
	}
	
	/**
	 * Actual number of downloads, unlike getCount, which pads up to MIN_ROWS; requires
	 * updateListFromDatabase to have run.
	 */
	public int getDownloadCount() {
		return mMapDownloadInfoList.length;
	}
	
	public int getCount() {
		// Example: a null array gives 0, an empty array gives 1, and three downloads give 3.
		return mMapDownloadInfoList == null ? 0 : mMapDownloadInfoList.length < MIN_ROWS ? MIN_ROWS : mMapDownloadInfoList.length;
	}
	
	public void updateListFromDatabase() {
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "saved map adapter updating list from db");
		}
		// Selects rows whose resource_type is 1 and replaces the array; as with any BaseAdapter,
		// the list updates on screen only after notifyDataSetChanged.
		mMapDownloadInfoList = MapUtils.getMapDownloadInfoArr("resource_type =? ", new String[]{Integer.toString(1)}, false);
		if (ApplicationGlobals.sLogV) {
			Log.v("GaiaGPS", "saved maps count " + mMapDownloadInfoList.length);
		}
	}

	private void updateViewHolder(int position, ViewHolder viewHolder) {
		View wrapperView = viewHolder.mWrapperView;
		TextView title = viewHolder.mTitle;
		TextView summary = viewHolder.mSummary;
		TextView indicator = viewHolder.mIndicator;
		ImageView icon = viewHolder.mIcon;
		
		final MapDownloadInfo mapDownloadInfo = mMapDownloadInfoList[position];

		title.setText(mapDownloadInfo.mTitle);
		
		wrapperView.setOnClickListener(null);
		
		// The indicator defaults to downloaded/total files, e.g. 12/40; a pending download clears
		// it and a completed one replaces it with the creation time.
		StringBuffer indicatorText = new StringBuffer();
		indicatorText.append(mapDownloadInfo.getDownloadedFileCount()).append("/").append(mapDownloadInfo.getTotalFileCount());
		indicator.setText(indicatorText.toString());
		
		// A status not listed here leaves the summary text unchanged.
		switch (mapDownloadInfo.mStatus) {
			case MapDownloadConstants.STATUS_PENDING: {
				summary.setText(mActivity.getString(R.string.download_queued));
				indicator.setText(null);
				break;
			}
			case MapDownloadConstants.STATUS_RUNNING: {
				summary.setText(mActivity.getString(R.string.download_in_progress_prefix));
				break;
			}
			case MapDownloadConstants.STATUS_PAUSED: {
				summary.setText(mActivity.getString(R.string.download_paused));
				break;
			}
			case MapDownloadConstants.STATUS_COMPLETED: {
				summary.setText(MapUtils.getSavedMapDescription(mActivity.getString(R.string.msg_download_map_description), mapDownloadInfo.mLatitude, mapDownloadInfo.mLongitude));
				indicator.setText(MapUtils.getSavedMapCreatedTime(mapDownloadInfo.mCreatedTime));
				break;
			}
			case MapDownloadConstants.STATUS_NETWORK_ERROR: {
				summary.setText(mActivity.getString(R.string.error_download_network_error));
				break;
			}
			case MapDownloadConstants.STATUS_FILE_ERROR: {
				summary.setText(mActivity.getString(R.string.error_download_file_error));
				break;
			}
			case MapDownloadConstants.STATUS_SERVER_ERROR: {
				summary.setText(mActivity.getString(R.string.error_download_server_error));
				break;
			}
			case MapDownloadConstants.STATUS_UNKNOWN_ERROR: {
				summary.setText(mActivity.getString(R.string.error_download_unknown_error));
				break;
			}
			default: {
				break;
			}
		}
		
		wrapperView.setOnClickListener(mListItemClickListener);
		
		// Each item uses the action's string resource as its group id and the download id as its
		// item id, so the menu handler can read both the action and the download from the selected
		// item.
		wrapperView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {													
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(mapDownloadInfo.mTitle);
				menu.add(R.string.download_action_open_main_map, mapDownloadInfo.mId, 0, R.string.download_action_open_main_map);
				
				// Opening on the main map is always offered; a running download can be paused but
				// not deleted, and paused or failed downloads can be resumed.
				switch (mapDownloadInfo.mStatus) {
					case MapDownloadConstants.STATUS_PENDING: {
						menu.add(R.string.download_action_delete, mapDownloadInfo.mId, 0, R.string.download_action_delete);
						menu.add(R.string.download_action_rename, mapDownloadInfo.mId, 0, R.string.download_action_rename);
						break;
					}
					case MapDownloadConstants.STATUS_RUNNING: {
						menu.add(R.string.download_action_pause,mapDownloadInfo.mId, 0, R.string.download_action_pause);
						menu.add(R.string.download_action_rename, mapDownloadInfo.mId, 0, R.string.download_action_rename);
						break;
					}
					case MapDownloadConstants.STATUS_PAUSED: {
						menu.add(R.string.download_action_delete, mapDownloadInfo.mId, 0, R.string.download_action_delete);
						menu.add(R.string.download_action_rename, mapDownloadInfo.mId, 0, R.string.download_action_rename);
						menu.add(R.string.download_action_resume,mapDownloadInfo.mId, 0, R.string.download_action_resume);
						break;
					}
					case MapDownloadConstants.STATUS_COMPLETED: {
						menu.add(R.string.download_action_delete, mapDownloadInfo.mId, 0, R.string.download_action_delete);
						menu.add(R.string.download_action_rename, mapDownloadInfo.mId, 0, R.string.download_action_rename);
						break;
					}
					case MapDownloadConstants.STATUS_NETWORK_ERROR:
					case MapDownloadConstants.STATUS_FILE_ERROR:
					case MapDownloadConstants.STATUS_SERVER_ERROR:
					case MapDownloadConstants.STATUS_UNKNOWN_ERROR: {
						menu.add(R.string.download_action_delete, mapDownloadInfo.mId, 0, R.string.download_action_delete);
						menu.add(R.string.download_action_rename, mapDownloadInfo.mId, 0, R.string.download_action_rename);
						menu.add(R.string.download_action_resume,mapDownloadInfo.mId, 0, R.string.download_action_resume);
						break;
					}
				}
			}
		});
		
		icon.setVisibility(View.VISIBLE);
		summary.setVisibility(View.VISIBLE);
		indicator.setVisibility(View.VISIBLE);
		
		// The icon is chosen from the download's map source type.
		icon.setBackgroundResource(MapSourceFactory.getMapSourceResourceId(mActivity, mapDownloadInfo.mSourceType));
		
		// Stored so the click listener can read the download id from the view's tag.
		viewHolder.id = mapDownloadInfo.mId;
				
		wrapperView.setBackgroundResource(android.R.drawable.menuitem_background);
		wrapperView.setEnabled(true);
		wrapperView.setFocusable(true);
		wrapperView.setClickable(true);
	}
	
	/**
	 * The placeholder row shows the no-items message, hides the secondary text and disables the
	 * row so it cannot be clicked or focused.
	 */
	private void updateEmptyViewHolder(int position, ViewHolder viewHolder) {
		View wrapperView = viewHolder.mWrapperView;
		viewHolder.mTitle.setText(R.string.error_no_saved_items);
		viewHolder.mSummary.setText(null);
		viewHolder.mIndicator.setText(null);
		viewHolder.mIcon.setBackgroundDrawable(null);
		
		viewHolder.mSummary.setVisibility(View.GONE);
		viewHolder.mIndicator.setVisibility(View.GONE);
		wrapperView.setOnClickListener(null);
		
		wrapperView.setEnabled(false);
		wrapperView.setFocusable(false);
		wrapperView.setClickable(false);
	}
	
	private class ListItemClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// Without the SD card the details screen is not opened, and the activity shows its
			// SD-card dialog instead.
			if (ApplicationUtils.isSDCardAvailable()) {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				int id = viewHolder.id;
				Intent intent = new Intent(mActivity, SavedResourceDetailsActivity.class);
				// The details activity receives the download id under the "id" extra.
				intent.putExtra("id", id);
				mActivity.startActivity(intent);
			} else {
				mActivity.showDialog(SavedMapsListActivity.DIALOG_SDCARD_NOT_AVAILABLE);
			}
		}
	}
	
	/**
	 * Caches the row's child views and the bound download id. It is set as the tag on both the row
	 * and its wrapper view, so the click listener, which receives the wrapper, can find it.
	 */
	private static class ViewHolder {
		
		View mWrapperView;
		TextView mTitle;
		TextView mSummary;
		TextView mIndicator;
		ImageView mIcon;
		int id;
		int mPosition;
		
		public ViewHolder(View item, int position) {
			mPosition = position;
			mWrapperView = item.findViewById(R.id.wrapper);
			mTitle = (TextView) item.findViewById(R.id.line1);
			mSummary = (TextView) item.findViewById(R.id.line2);
			mIndicator = (TextView) item.findViewById(R.id.indicator);
			mIcon = (ImageView) item.findViewById(R.id.icon);
			mWrapperView.setTag(this);
			item.setTag(this);
		}
	}
}
