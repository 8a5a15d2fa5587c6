/*
 * Shows one saved map download. The download id comes from an intent extra or, when the screen is
 * opened from a shortcut, from the last segment of the intent data URI. That id is used to fill
 * the title, size, creation time, thumbnail and notes from the stored download info. Two tab
 * labels switch between the thumbnail panel and the notes editor, and the notes are written back
 * to the content provider on every pause. The open button and the menu launch the map screen with
 * the same id. The delete menu item stores the id, asks for confirmation, then deletes the map on
 * a background task behind a progress dialog and closes the screen.
 */
package com.dalsatix.android.gaiagps.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SavedMapDetailsActivity extends Activity {
    /**
     * Ids passed to showDialog and switched on in onCreateDialog to decide which dialog to build.
     */
    private static final int DIALOG_DELETE_CACHE = 101;
    private static final int DIALOG_CONFIRM_DELETE = 102;

    /**
     * Download row id shown here. It is -1 until resolved in onCreate and is reused by onPause,
     * openInMainMap and the delete path.
     */
    private int mId;
    /**
     * Cached so the options menu is inflated only on the first onPrepareOptionsMenu call.
     */
    private Menu mMenu;
    /**
     * Carries the ids from the delete menu item to the confirmation dialog's OK handler, because
     * showDialog takes no arguments.
     */
    private Integer[] mDeleteIds;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set our exception handler
    	Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));        
        
        setContentView(R.layout.saved_map_details);

        // A value of -1 means the extra is absent, which happens when the screen is started from a
        // shortcut URI instead of from the list.
        mId = getIntent().getIntExtra("id", -1);
        if (mId == -1) {
	        Uri data = getIntent().getData();
	        // if we are called from created shortcut, send the id
	        if (data.getPathSegments().size() > 1) {
		        // The id is parsed only when the path has more than one segment. For example, a
		        // two-segment path ending in "7" gives 7, while a one-segment path leaves mId at
		        // -1.
		        mId = Integer.parseInt(data.getLastPathSegment());
	        }
        }

        // Null when no stored download matches mId. In that case only an error is logged and every
        // view keeps its layout default.
        MapDownloadInfo info = MapUtils.getMapDownloadInfo(mId);
        if (info != null){
        	setTitle(String.format(getString(R.string.title_saved_map), info.mTitle));

            // title
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(info.mTitle);

            // size
            MapSource source = MapSourceFactory.getMapSource(info.mSourceType);
            TextView size = (TextView) findViewById(R.id.size);
            // The estimated size is the tile count times the per-tile size of the map's source.
            // For example, 250 tiles at 16000 bytes each gives 4000000 bytes, which is converted
            // to megabytes for display.
            int sizeInBytes = info.mTotalFileCount * source.getTileFileSize();
            // The formatted resource string is parsed as HTML so its markup renders as styled
            // text.
            size.setText(Html.fromHtml(String.format(getString(R.string.map_display_size), info.mTotalFileCount, UnitUtils.getSizeInMb(sizeInBytes))), TextView.BufferType.SPANNABLE);
            
            // creation date
            TextView createdOn = (TextView) findViewById(R.id.created_on);
            // Month and day with 12-hour time and an AM/PM marker; no year is shown.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd hh:mm a");
            createdOn.setText(Html.fromHtml(String.format(getString(R.string.map_display_created_on), formatter.format(new Date(info.mCreatedTime)))), TextView.BufferType.SPANNABLE);

            final ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
            File destinationDirectory = new File(info.mDestinationPath);
            // The thumbnail is read from thumbnail.png inside the download's destination
            // directory.
            Bitmap bm = MapUtils.loadImage(new File(destinationDirectory, "thumbnail.png"));
            thumbnail.setImageBitmap(bm);

            final LinearLayout thumbnailInfoPanel = (LinearLayout) findViewById(R.id.thumbnail_info_panel);
            
            final EditText notes = (EditText) findViewById(R.id.notes);
            notes.setText(info.mDescription);
            
            // open button
            Button open = (Button) findViewById(R.id.open_btn);
            open.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		openInMainMap();
            	}
            });
            
            // tab click listeners
            final TabWidget tabWidget = (TabWidget)findViewById(R.id.buttonbar);
            // Tab 0 is the map tab, which matches the initial layout of thumbnail shown and notes
            // hidden.
            tabWidget.setCurrentTab(0);
            
            TextView tabMap = (TextView) findViewById(R.id.map_tab);
            tabMap.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		// The selected tab and the visible views are switched by hand, so these two
            		// listeners alone keep them in step.
            		tabWidget.setCurrentTab(0);
            		thumbnail.setVisibility(View.VISIBLE);
            		thumbnailInfoPanel.setVisibility(View.VISIBLE);
            		notes.setVisibility(View.GONE);
            	}
            });

            TextView tabNotes = (TextView) findViewById(R.id.notes_tab);
            tabNotes.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		tabWidget.setCurrentTab(1);
            		notes.setVisibility(View.VISIBLE);
            		thumbnail.setVisibility(View.GONE);
            		thumbnailInfoPanel.setVisibility(View.GONE);
            	}
            });

        }
        else {
            Log.e("GaiaGPS", "Unable to load download info.");
        }
    }
    
	@Override
	protected void onPause() {
        // save the notes into the db
		EditText notes = (EditText) findViewById(R.id.notes);
		String info = notes.getText().toString();
		ContentValues c = new ContentValues();
		// An empty notes field is stored as an empty string.
		c.put("description", TextUtils.isEmpty(info) ? "" : info);
		c.put("modified_time", System.currentTimeMillis());
		// Runs on every pause, so modified_time is refreshed even when the notes did not change.
		getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, mId), c, null, null);
		super.onPause();
	}
    
    /**
     * This handles creation of dialog interfaces. 
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id not handled below.
        Dialog dialog = null;

        switch(id) {
            case DIALOG_DELETE_CACHE:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(this.getString(R.string.msg_deleting_map));
            	progressDialog.setIndeterminate(true);
            	// Not cancelable, so the user cannot dismiss it while the deletion runs;
            	// DeleteMapTask dismisses it when done.
            	progressDialog.setCancelable(false);
            	dialog = progressDialog;
                break;
            case DIALOG_CONFIRM_DELETE:
            	dialog = new AlertDialog.Builder(this)
            		.setTitle(R.string.dialog_title_confirm_delete)
            		.setMessage(R.string.msg_confirm_delete)
            		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletes the ids stored by the menu item, then removes the dialog so
							// it is built again next time instead of reused.
							performDeleteAction(mDeleteIds);
							removeDialog(DIALOG_CONFIRM_DELETE);
						}
					})
            		.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_CONFIRM_DELETE);
						}
					})
	           		 .create();
            	break;
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (mMenu == null) {
            MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.menu.saved_map_menu, menu);
        	mMenu = menu;
    	}
    	
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.menu_open_main_map:
            	openInMainMap();
                return true;
            case R.id.menu_delete:
				// Only this map is deleted; the array form matches DeleteMapTask's varargs input.
				mDeleteIds = new Integer[] {mId};
				showDialog(DIALOG_CONFIRM_DELETE);
                return true;
        }
        return false;
    }
    
    /**
     * Method that handles the deletion of maps
     * from the cache and the database.
     */
    private void performDeleteAction(Integer[] downloadIds) {
		DeleteMapTask deleteTask = new DeleteMapTask();
    	// execute runs onPreExecute on the UI thread first, so the progress dialog appears before
    	// the background deletion starts.
    	deleteTask.execute(downloadIds);    	
    }
    
    private void openInMainMap() {
        // open in map
    	Intent mapIntent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
    	mapIntent.setClass(getBaseContext(), MapActivity.class);
    	mapIntent.putExtra("id", mId);
    	startActivity(mapIntent);
    	// Finishing here keeps this details screen off the back stack behind the map screen.
    	finish();
    }
    
    /**
     * Deletes each given download off the UI thread, including its database record, then shows a
     * toast and closes this screen.
     */
    public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {
    	
    	DeleteMapTask() {
    		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    	}
    	
    	@Override
    	protected void onPreExecute() {
			showDialog(DIALOG_DELETE_CACHE);
    	}

		@Override
		public Void doInBackground(Integer... downloadIds) {
			// delete each map along with its db record.
			for (int downloadId : downloadIds) {
				// The activity serves as the context for each deletion.
				MapUtils.deleteSavedMap(SavedMapDetailsActivity.this, downloadId, true);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground and dismisses the dialog that
			// onPreExecute showed under the same id.
			dismissDialog(DIALOG_DELETE_CACHE);
			UIUtils.showDefaultToast(getBaseContext(), R.string.toast_map_delete_done, false);
			// The map no longer exists, so the details screen closes.
			finish();
		}
	}
}
