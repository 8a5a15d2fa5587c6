/*
 * Lists saved map downloads and lets the user delete one or all of them, resume, restart or pause
 * a download, or open one on the map screen. A content observer on the downloads URI posts a
 * delayed message to ActivityHandler, which reloads the adapter from the database. As a result,
 * changes written by the download service or by this screen's own updates refresh the list.
 * Deletes and restarts run on DeleteMapTask behind a progress dialog, and the ids to delete travel
 * from the menu handlers to the confirmation dialogs through mDeleteIds. Pause and the other
 * service-backed actions start and bind the download service, call it, and unbind.
 */
package com.dalsatix.android.gaiagps.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.listadapter.SavedMapListAdapter;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.util.UIUtils;

/**
 * Displays saved maps in a list representation.
 */
public class SavedMapsListActivity extends ListActivity {

	/**
	 * Receives the refresh message posted by mContentObserver. It is created before the observer
	 * is registered, because onChange reads it.
	 */
	private ActivityHandler mActivityHandler;
    private Menu mMenu;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it does not keep notifying after
     * the activity is gone.
     */
    private DownloadContentObserver mContentObserver;
    /**
     * Ids chosen by a menu action and read later by whichever confirmation dialog's OK handler
     * runs.
     */
    private Integer[] mDeleteIds;
    /**
     * The delete or restart task last started, handed on to the recreated activity so that it
     * can dismiss the progress dialog there.
     */
    private DeleteMapTask mDeleteTask;

    // errors and dialogs
	public static final int DIALOG_SDCARD_NOT_AVAILABLE = 104;
    // progress dialogs
	private static final int DIALOG_DELETE_CACHE = 101;
    // confirmation dialogs
	private static final int DIALOG_CONFIRM_DELETE = 102;
	private static final int DIALOG_CONFIRM_DELETE_ALL = 103;

    
	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle != null) {
        	mDeleteIds = (Integer[]) icicle.getSerializable("deleteIds");
        }
        mDeleteTask = (DeleteMapTask) getLastNonConfigurationInstance();
        if (mDeleteTask != null) {
        	mDeleteTask.mActivity = this;
        }

        // Set our exception handler
    	Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		
		mActivityHandler = new ActivityHandler();
		mContentObserver = new DownloadContentObserver();
        // Passing true also matches descendant URIs, so a change to a single download row triggers
        // a refresh.
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI, true, mContentObserver);

        // bind list
		ListView list = getListView();
		list.setAdapter(new SavedMapListAdapter(this));
		list.setVerticalScrollBarEnabled(true);
		// Lets focusable views inside the list rows receive focus.
		list.setItemsCanFocus(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("deleteIds", mDeleteIds);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mDeleteTask;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (mContentObserver != null) {
        	getContentResolver().unregisterContentObserver(mContentObserver);
        }
        
        if (ApplicationGlobals.sLogV) {
        	Log.v("GaiaGPS", "saved map list onDestroy called..");
        }
    }

    /**
     * This handles creation of dialog interfaces. 
     */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_DELETE_CACHE:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(this.getString(R.string.msg_deleting_map));
            	progressDialog.setIndeterminate(true);
            	// Not cancelable; DeleteMapTask dismisses it in onPostExecute once all deletions
            	// finish.
            	progressDialog.setCancelable(false);
            	dialog = progressDialog;
                break;
            case DIALOG_CONFIRM_DELETE:
            	dialog = new AlertDialog.Builder(this)
            		.setTitle(R.string.dialog_title_confirm_delete)
            		.setMessage(R.string.msg_confirm_delete)
            		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_CONFIRM_DELETE_ALL:
            	dialog = new AlertDialog.Builder(this)
            		.setTitle(R.string.dialog_title_confirm_delete_all)
            		.setMessage(R.string.msg_confirm_delete_all)
            		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// At this point mDeleteIds holds every download id, loaded when the
							// delete-all menu item was chosen.
							performDeleteAction(mDeleteIds);
							removeDialog(DIALOG_CONFIRM_DELETE_ALL);
						}
					})
            		.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_CONFIRM_DELETE_ALL);
						}
					})
	           		 .create();
            	break;
            case DIALOG_SDCARD_NOT_AVAILABLE:
            	dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_menu_generic)
				.setTitle(R.string.dialog_title_error)
				.setMessage(R.string.error_sd_not_available)
				.setPositiveButton(R.string.common_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog is removed rather than dismissed, so it is rebuilt each
							// time it is shown.
							removeDialog(DIALOG_SDCARD_NOT_AVAILABLE);
						}
					}
				)
				.create();
    	    	break;
        }
        return dialog;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Cached so the menu is inflated only once, on the first prepare call.
    	if (mMenu == null) {
            MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.menu.saved_list_menu, menu);
        	mMenu = menu;
    	}
    	
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
				// Deleting needs the SD card; when it is unavailable, only the error dialog is
				// shown.
				if (!ApplicationUtils.isSDCardAvailable()) {
					showDialog(DIALOG_SDCARD_NOT_AVAILABLE);					
				}
				else {
            		ListView list = getListView();
            		SavedMapListAdapter adapter = (SavedMapListAdapter) list.getAdapter();
            		// When the list is empty, no confirmation appears, but the item is still
            		// reported as handled.
            		int count = adapter.getDownloadCount();
    				if (count != 0) {
    					// The full id set comes from MapUtils.getListFromDatabase; the adapter
    					// count only decides whether to ask at all.
    					mDeleteIds = MapUtils.getListFromDatabase(getBaseContext());
						showDialog(DIALOG_CONFIRM_DELETE_ALL);						
    				}
				}
            	handled = true;
                break;
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

		// The context menu item id carries the download id. The group id carries the action, which
		// is a string resource id such as download_action_resume.
		int id = item.getItemId();
		final int actionId = item.getGroupId();

		if (!ApplicationUtils.isSDCardAvailable()) {
			showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
		}		
		else {
	        // Delete and open return from inside this switch. Resume, restart, pause and any other
	        // action fall through to the service binding below, and so does the SD card error
	        // path.
	        switch (actionId) {
	            case R.string.download_action_resume:
	            	performResumeAction(id);
	            	break;
	            case R.string.download_action_restart:
	            	performRestartAction(id);
	            	break;
	            case R.string.download_action_delete:
					// Only this one download is deleted after confirmation.
					mDeleteIds = new Integer[] {id};
					showDialog(DIALOG_CONFIRM_DELETE);
	            	return true;
	            case R.string.download_action_open_main_map:
	            {            	
	            	final Intent mainMapActivityIntent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
	            	mainMapActivityIntent.setClass(getBaseContext(), MapActivity.class);
	            	mainMapActivityIntent.putExtra("id", id);
	            	startActivity(mainMapActivityIntent);
	            	// Finishing means that returning from the map does not come back to this list.
	            	finish();
	            	return true;
	            }
	        }
		}

        // connect to the service, and perform pause and update notification
        final int finalId = id;
        // A one-shot connection. On connect it pauses the download if that was the action, asks
        // the service to update its downloads for every action, then unbinds itself.
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // service has been started. tell it what to do now..
                try {
                    IMapDownloadService downloadService = IMapDownloadService.Stub.asInterface(service);
                    switch (actionId) {
                    	case R.string.download_action_pause:
                    		downloadService.pauseDownload(finalId);
                    		break;
                    }
                    // ask the service to update its downloads
                    downloadService.updateDownloads();
                    // finally unbind itself

                    unbindService(this);
                }
                catch (Exception e) {
                    // Failures of the remote calls are rethrown unchecked on the main thread,
                    // where the handler installed in onCreate receives them.
                    throw new RuntimeException(e);
                }
            }

            public void onServiceDisconnected(ComponentName className) {}
        };

        // create an intent to the map download service and start it, then bind to it
        Intent downloadServiceIntent = new Intent(getBaseContext(), MapDownloadService.class);
        // The service is started as well as bound, so it keeps running after the callback calls
        // unbindService.
        startService(downloadServiceIntent);
        bindService(new Intent(getBaseContext(), MapDownloadService.class), conn, Context.BIND_AUTO_CREATE);
        return super.onContextItemSelected(item);
    }

    /**
     * Method that handles the deletion of maps
     * from the cache and the database.
     */
    private void performDeleteAction(Integer[] downloadIds) {
		// With the delete action, DeleteMapTask removes the database records as well as the files.
		DeleteMapTask deleteTask = new DeleteMapTask(R.string.download_action_delete);
		mDeleteTask = deleteTask;
    	deleteTask.execute(downloadIds);
    }

    /**
     * Method that handles resuming the download.
     */
    private void performResumeAction(int id) {
    	// the service will pick up this update and will start downloading this map
        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("notification_updated", 0);
        // This row change also fires mContentObserver, which refreshes the list.
        getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, id), values, null, null);
        
        // display a download queued toast message
        UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, false);
    }
    
    /**
     * Method that handles restarting the download.
     */
    private void performRestartAction(int id) {
		DeleteMapTask deleteTask = new DeleteMapTask(R.string.download_action_restart);
		mDeleteTask = deleteTask;
		// Restart reuses DeleteMapTask. The files are removed but the record is kept, and
		// onPostExecute then resets the counters and queues the download again.
		deleteTask.execute(id);
    }
 
    /**
     * Query the database for the download info and update the list to reflect any changes.
     */
    private void updateList() {
		// Reloads the adapter's data from the database, then tells the ListView to redraw.
		ListView list = getListView();
		((SavedMapListAdapter) list.getAdapter()).updateListFromDatabase();
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

	/**
	 * This class is used to asynchronously delete a bunch of maps and show a 
	 * progress dialog while doing that.
	 * 
	 * Performs the delete action in the background.
	 */
    public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {
    	/**
    	 * Stays -1 when no action is given. Every action except restart deletes the records.
    	 */
    	private int mAction = -1;
    	/**
    	 * Saved in doInBackground because onPostExecute needs the count and, for a restart, the
    	 * ids themselves.
    	 */
    	private Integer[] mIdsToDelete;
    	/**
    	 * The activity currently showing the progress dialog.
    	 */
    	SavedMapsListActivity mActivity = SavedMapsListActivity.this;
    	
    	DeleteMapTask() {
    		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    	}
    	
    	/**
    	 * Used by both call sites in this class; the action chooses between delete and restart
    	 * behaviour.
    	 */
    	DeleteMapTask(int action) {
    		mAction = action;
    	}
    	
    	@Override
    	protected void onPreExecute() {
			showDialog(DIALOG_DELETE_CACHE);
    	}

		@Override
		public Void doInBackground(Integer... downloadIds) {
			mIdsToDelete = downloadIds;
			// do not delete the db record if action is restart.
			boolean deleteRecord = true;
			// Restart keeps the row so it can be queued again after its files are gone.
			if (mAction == R.string.download_action_restart) {
				deleteRecord = false;
			}
			for (int downloadId : mIdsToDelete) {
				MapUtils.deleteSavedMap(SavedMapsListActivity.this, downloadId, deleteRecord);
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			mActivity.dismissDialog(DIALOG_DELETE_CACHE);
			// More than one id gives the plural toast, for example when deleting all three maps. A
			// single delete or a restart of one map gives the singular toast.
			if (mIdsToDelete.length > 1) {
				UIUtils.showDefaultToast(getBaseContext(), R.string.toast_maps_delete_done, false);
			}
			else {
				UIUtils.showDefaultToast(getBaseContext(), R.string.toast_map_delete_done, false);
			}
			// perform the restart work if we have to
			if (mAction == R.string.download_action_restart) {
				for (int id : mIdsToDelete) {
			    	ContentValues values = new ContentValues();
			    	// Both per-thread progress counters go back to 0 so the download starts over.
			    	// Status 1 and notification_updated 0 match what performResumeAction writes.
			    	values.put("thread_1_downloaded_count", 0);
			    	values.put("thread_2_downloaded_count", 0);
			    	values.put("status", 1);
			    	values.put("notification_updated", 0);
			    	getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI, id), values, null, null);
				}
				// display a download queued toast message
	            UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, false);
				// get the service running
				startService(new Intent(getBaseContext(), MapDownloadService.class));
			}
		}
	}

    /**
     * Created on the UI thread in onCreate, so its messages run there and updateList can touch the
     * ListView.
     */
    private class ActivityHandler extends Handler {
        private static final int MESSAGE_QUEUE_FOR_UPDATE = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_QUEUE_FOR_UPDATE:
                	if (ApplicationGlobals.sLogV) {
                		Log.v("GaiaGPS", "ContentObserver received notification. updating list.");
                	}
                    // Any other message value is ignored.
                    updateList();
            }
        }
    }

    /**
     * This class is responsible for asynchronously looking for changes to the downloads table in the
     * content provider and schedule any required updates in the UI.
     */
    private class DownloadContentObserver extends ContentObserver {
        public DownloadContentObserver() {
            // The handler is created on the UI thread, so onChange is delivered on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Skips scheduling when a refresh is already pending. For example, ten row updates
            // within 500 ms cause a single reload about 500 ms after the first update.
            if (!mActivityHandler.hasMessages(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE)) {
                mActivityHandler.sendMessageDelayed(
                		mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE), 500);
            }
        }
    }
}
