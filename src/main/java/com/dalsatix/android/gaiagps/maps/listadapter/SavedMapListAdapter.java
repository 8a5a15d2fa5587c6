/*
 * Feeds a list view with saved map downloads read from the download content provider: one row per
 * record whose resource_type is 1, newest id first. The constructor loads the records once into an
 * array through updateListFromDatabase, and the array changes only when that method runs again.
 * getView recycles row views through a ViewHolder stored in both the row's tag and its wrapper's
 * tag. It then fills the row from the array or, past the array's end, draws a disabled placeholder
 * row. Tapping a filled row opens the details screen for that record, and long-pressing it builds
 * a context menu whose actions depend on the download status.
 */
package com.dalsatix.android.gaiagps.maps.listadapter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.maps.SavedMapDetailsActivity;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadProvider;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;

public class SavedMapListAdapter extends BaseAdapter {
    /**
     * Fewest rows getCount reports, so an empty list still shows the single placeholder row built
     * by updateEmptyViewHolder.
     */
    private static final int MIN_ROWS = 1;

    private Activity mActivity;
    /**
     * One shared listener serves every row; it finds the tapped map through the ViewHolder tag
     * rather than holding per-row state.
     */
    private ListItemClickListener mListItemClickListener;
    
    /**
     * Handles taps on a row's wrapper view, which updateViewHolder attaches only to rows backed by
     * a record.
     */
    private class ListItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (ApplicationUtils.isSDCardAvailable()) {
                // The clicked view is the wrapper, whose tag the ViewHolder constructor set to the
                // holder; its id field holds the record id copied in by updateViewHolder.
                ViewHolder viewHolder = (ViewHolder)view.getTag();
                int id = viewHolder.id;
                Intent intent = new Intent(mActivity, SavedMapDetailsActivity.class);
                // The details activity receives the record id under the extra key "id".
                intent.putExtra("id", id);
                mActivity.startActivity(intent);
            } else {
                // dialog shown when no SD card is available
                mActivity.showDialog(104);
            }
        }
    }
    
    public SavedMapListAdapter(Activity parentActivity) {
        mActivity = parentActivity;
        mListItemClickListener = new ListItemClickListener();
        
        // Loads the array before the list first asks for a count, since getCount and getView read
        // it directly.
        updateListFromDatabase();
    }
    
    /**
     * Reuses convertView when one is given and updates its holder's position; otherwise it
     * inflates saved_list_item and builds a new holder that tags itself onto the view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = ApplicationGlobals.sLayoutFactory.inflate(com.dalsatix.android.gaiagps.lite.R.layout.saved_list_item, null);
            viewHolder = new ViewHolder(convertView, position);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.mPosition = position;
        }
        
        // Positions past the last record occur only for the placeholder row. With 0 records
        // getCount returns 1, and position 0 is not below length 0, so the empty row is drawn;
        // with 3 records, positions 0 to 2 all take the first branch.
        if (position < mMapDownloadInfoList.length) {
            updateViewHolder(position, viewHolder);
        } else {
            updateEmptyViewHolder(position, viewHolder);
        }

        return convertView;
    }
    
    /**
     * Ids and items are just the position, so they don't identify a stored record; the record id
     * travels in the ViewHolder instead.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Clamps the count to MIN_ROWS: 0 records give 1 row, 5 records give 5.
        return mMapDownloadInfoList.length < MIN_ROWS ? MIN_ROWS : mMapDownloadInfoList.length;
    }
    
    /**
     * Real record count without the placeholder row, so callers can tell an empty list from one
     * holding a single map.
     */
    public int getDownloadCount() {
        return mMapDownloadInfoList.length;
    }
    
    /**
     * Caches a row's child views so a recycled row is refilled without repeated lookups; id is the
     * record id that the click listener reads.
     */
    private class ViewHolder {
        public int id;
        public int mPosition;
        public View mWrapperView;
        public TextView mTitle;
        public TextView mSummary;
        public TextView mIndicator;
        public ImageView mIcon;
        
        public ViewHolder(View view, int position) {
            mPosition = position;
            mWrapperView = view.findViewById(com.dalsatix.android.gaiagps.lite.R.id.wrapper);
            mTitle = (TextView)view.findViewById(com.dalsatix.android.gaiagps.lite.R.id.line1);
            mSummary = (TextView)view.findViewById(com.dalsatix.android.gaiagps.lite.R.id.line2);
            mIndicator = (TextView)view.findViewById(com.dalsatix.android.gaiagps.lite.R.id.indicator);
            mIcon = (ImageView)view.findViewById(com.dalsatix.android.gaiagps.lite.R.id.icon);
            // Tagging both the wrapper and the root lets the click listener, which receives the
            // wrapper, and getView, which receives the root, reach the same holder.
            mWrapperView.setTag(this);
            view.setTag(this);
        }
    }
    
    /**
     * Snapshot of the matching records in query order, replaced wholesale by
     * updateListFromDatabase; getView indexes it by position.
     */
    private MapDownloadInfo[] mMapDownloadInfoList;
    
    /**
     * Queries the download provider and rebuilds the array from scratch; the finally block closes
     * the cursor on every path, the early return included.
     */
    public void updateListFromDatabase() {
        if (ApplicationGlobals.sLogV) {
            Log.v("GaiaGPS", "saved map adapter updating list from db");
        }
        
        Cursor cursor = null;
        // Selects rows whose resource_type equals 1 using the provider's readable column list,
        // ordered by _id descending so the newest records come first.
        try {
            
            // TODO: if this is too slow, make this a cursor adapter
            cursor = mActivity.getContentResolver().query(MapDownloadConstants.CONTENT_URI, 
                    MapDownloadProvider.sAppReadableColumnsArray, 
                    "resource_type =? ",
                    new String[] {Integer.toString(1)}, 
                    "_id DESC");
    
            // With a null cursor the method returns at once, and the array keeps its previous
            // value.
            if (cursor == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                return;
            }
    
            int cursorCount = cursor.getCount();
            // Sized from the cursor count up front, so index i fills exactly cursorCount slots as
            // the loop walks every row.
            mMapDownloadInfoList = new MapDownloadInfo[ cursorCount ];
            
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS", "saved maps count " + cursorCount);
            }
    
            int i = 0;
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                // Columns are read by position, 0 through 19, so this order must match
                // sAppReadableColumnsArray; adding or reordering a column there shifts every read
                // below.
                int colIndex = 0;
                int mId = cursor.getInt(colIndex++);
                String title = cursor.getString(colIndex++);
                String sourceUrl =cursor.getString(colIndex++);
                String ctxUrl = cursor.getString(colIndex++);
                int sourceType = cursor.getInt(colIndex++);
                int status = cursor.getInt(colIndex++);
                double latitude = cursor.getDouble(colIndex++);
                double longitude= cursor.getDouble(colIndex++);
                int zoomLevelMin = cursor.getInt(colIndex++);
                int zoomLevelMax = cursor.getInt(colIndex++);
                int totalFileCount = cursor.getInt(colIndex++);
                int thread1DownloadCount = cursor.getInt(colIndex++);
                int thread2DownloadCount = cursor.getInt(colIndex++);
                int thread3DownloadCount = cursor.getInt(colIndex++);
                int thread4DownloadCount = cursor.getInt(colIndex++);
                int retryCount = cursor.getInt(colIndex++);
                long createdTime = cursor.getLong(colIndex++);
                long updateTime = cursor.getLong(colIndex++);
                int progressMin = cursor.getInt(colIndex++);
                int progressMax = cursor.getInt(colIndex++);
                
                MapDownloadInfo mdi = new  MapDownloadInfo(mId, title, sourceUrl, ctxUrl, sourceType, status, latitude, longitude, 
                        zoomLevelMin, zoomLevelMax, totalFileCount,thread1DownloadCount,thread2DownloadCount,thread3DownloadCount,
                        thread4DownloadCount, retryCount, createdTime, updateTime, progressMin, progressMax);
                        
                mMapDownloadInfoList[i++] = mdi;
                
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
    }
    
    /**
     * Binds the record at position into a holder that may last have shown another row or the
     * placeholder, so everything either path sets is set again here.
     */
    private void updateViewHolder(int position, ViewHolder viewHolder) {
        View wrapperView = viewHolder.mWrapperView;
        TextView title = viewHolder.mTitle;
        TextView summary = viewHolder.mSummary;
        TextView indicator = viewHolder.mIndicator;
        ImageView icon = viewHolder.mIcon;
        
        final MapDownloadInfo mapDownloadInfo = mMapDownloadInfoList[position];
        title.setText(mapDownloadInfo.mTitle);
        
        // Clears the text and click handling left over from a recycled row; only status 11 puts
        // text back into the indicator.
        indicator.setText(null);
        wrapperView.setOnClickListener(null);
        // Picks the summary by status code: 1, 3 and 21 to 24 show fixed strings, 2 shows
        // progress, and 11 shows a location description plus the save time.
        switch (mapDownloadInfo.mStatus) {
            case 1:
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.download_queued));
                break;
            case 2:
                // Progress adds only the first two thread counters: with 30 and 20 files done out
                // of 200, the summary shows the in-progress prefix followed by 50/200.
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.download_in_progress_prefix)+
                        (mapDownloadInfo.mThread1DownloadCount+mapDownloadInfo.mThread2DownloadCount)
                        +"/"+mapDownloadInfo.mTotalFileCount);
                break;
            case 3:
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.download_paused));
                break;
            case 11:
                String description = MapUtils.getSavedMapDescription(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.msg_download_map_description), mapDownloadInfo.mLatitude, mapDownloadInfo.mLongitude);
                summary.setText(description);
                String savedTime = MapUtils.getSavedMapCreatedTime(mapDownloadInfo.mCreatedTime);
                indicator.setText(savedTime);
                break;
            case 21:
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.error_download_network_error));
                break;
            case 22:
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.error_download_file_error));
                break;
            case 23:
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.error_download_server_error));
                break;
            case 24:
                summary.setText(mActivity.getString(com.dalsatix.android.gaiagps.lite.R.string.error_download_unknown_error));
                break;
        }
        // Reattached after the switch so that a tap on any filled row reaches the shared listener.
        wrapperView.setOnClickListener(mListItemClickListener);
        // A new listener on each bind captures this row's record, so a recycled view never shows
        // the previous row's menu. Each item uses its title string resource as the group id and
        // the record id as the item id, so the menu handler can tell both the action and the map
        // from the selected item.
        wrapperView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(mapDownloadInfo.mTitle);
                menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_open_main_map, 
                        mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_open_main_map);

                // Extra actions follow the status: 1 adds delete, 2 adds pause, 3 adds delete and
                // resume, 11 adds delete and restart, and 21 to 24 add delete, resume and restart.
                // Any other status offers only the open action.
                switch (mapDownloadInfo.mStatus) {
                    case 1:
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_delete, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_delete);
                        break;
                    case 2:
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_pause, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_pause);
                        break;
                    case 3:
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_delete, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_delete);
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_resume, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_resume);
                        break;
                    case 11:
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_delete, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_delete);
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_restart, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_restart);
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_delete, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_delete);
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_resume, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_resume);
                        menu.add(com.dalsatix.android.gaiagps.lite.R.string.download_action_restart, 
                                mapDownloadInfo.mId, 0, com.dalsatix.android.gaiagps.lite.R.string.download_action_restart);
                        break;
                }
            }
        });

        // Makes visible again the views that updateEmptyViewHolder hides, in case this row was
        // last the placeholder.
        icon.setVisibility(View.VISIBLE);
        summary.setVisibility(View.VISIBLE);
        indicator.setVisibility(View.VISIBLE);
        icon.setBackgroundResource(MapSourceFactory.getMapSourceResource(mapDownloadInfo.mSourceType));

        // Stored for ListItemClickListener, which reads it when the wrapper is tapped.
        viewHolder.id = mapDownloadInfo.mId;

        // Restores the background and the enabled, focusable and clickable flags that the
        // placeholder row turns off.
        wrapperView.setBackgroundResource(android.R.drawable.menuitem_background);
        wrapperView.setEnabled(true);
        wrapperView.setFocusable(true);
        wrapperView.setClickable(true);
    }
    
    /**
     * Turns the holder into the single no-saved-items row: title only, icon and secondary lines
     * cleared and hidden, and the wrapper disabled so it takes no taps or focus.
     */
    private void updateEmptyViewHolder(int position, ViewHolder viewHolder) {
        View wrapperView = viewHolder.mWrapperView;
        viewHolder.mTitle.setText(com.dalsatix.android.gaiagps.lite.R.string.error_no_saved_items);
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
}
