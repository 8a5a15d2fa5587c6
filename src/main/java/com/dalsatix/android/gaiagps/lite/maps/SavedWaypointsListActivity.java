package com.dalsatix.android.gaiagps.lite.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.listadapter.SavedWaypointsListAdapter;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

public class SavedWaypointsListActivity extends ListActivity {
    	
	public static final int DIALOG_EDIT_TITLE = 105;
	private static final int DIALOG_CONFIRM_DELETE = 102;
	private static final int DIALOG_DOWNLOAD_DUPLICATE_TITLE = 106;
	private static final int DIALOG_DELETE_IN_PROGRESS = 101;
	private static final int DIALOG_CONFIRM_DELETE_ALL = 103;
	public static final int DIALOG_SDCARD_NOT_AVAILABLE = 104;
	
	private ActivityHandler mActivityHandler;
	/**
	 * Ids the next dialog or delete acts on. They are set just before showDialog, and the dialogs
	 * and ActivityHandler read them later. A rename uses only element 0.
	 */
	private Integer[] mWaypointIds;
	/**
	 * The delete task last started, handed on to the activity recreated after a configuration
	 * change so that it closes the progress dialog there.
	 */
	private DeleteMapTask mDeleteTask;
	
    /**
     * Called when the activity is first created. 
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (savedInstanceState != null) {
    		mWaypointIds = (Integer[]) savedInstanceState.getSerializable("waypointIds");
    	}
    	mDeleteTask = (DeleteMapTask) getLastNonConfigurationInstance();
    	if (mDeleteTask != null) {
    		mDeleteTask.mActivity = this;
    	}
    	
        // Set an exception handler so we see when something is failing
    	Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        
    	// Create the List Adapter
    	ListView listView = getListView();
        listView.setAdapter(new SavedWaypointsListAdapter(this));
        listView.setVerticalScrollBarEnabled(true);
        // Allow user to click on links, if available
        listView.setItemsCanFocus(true);
        // A cache color hint of 0 is transparent, which keeps the list background from being
        // painted over while scrolling.
        listView.setCacheColorHint(0);
        
        // Initialize a non-static handler
        mActivityHandler = new ActivityHandler();
        
        // Loads the list once on create. onResume triggers a second load right after, since it
        // also runs when the activity first starts.
        updateList();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
    	// Update the list
        updateList();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("waypointIds", mWaypointIds);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mDeleteTask;
    }

    @Override
    protected void onPause() {
        // Only pending list refreshes are dropped here, since onResume reloads the list. A title
        // edit still inside its 100 ms delay is still written to the database.
        super.onPause();
        
        // Clear out pending list refreshes on the ActivityHandler
        mActivityHandler.removeCallbacks(mUpdateResults);
        
        // Call GC
        System.gc();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        System.gc();
        
        Log.d("GaiaGPS", "SavedWaypointsListActivity onDestroy called..");
    }
    
	/**
	 * Posted from updateList once the adapter has reloaded, so the list redraws with the new data.
	 */
	final Runnable mUpdateResults = new Runnable() {
        public void run() {
        	// Implement the changes to display.
        	ListView listView = getListView();
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    };
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			
			case DIALOG_DELETE_IN_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.msg_deleting));
				progressDialog.setIndeterminate(true);
				// Not cancelable, so the user cannot dismiss it while the delete task is still
				// running. It stays up until onPostExecute removes it.
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
				
			case DIALOG_CONFIRM_DELETE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_confirm_delete_waypoint)
					.setMessage(R.string.msg_confirm_delete_waypoint)
					.setPositiveButton(R.string.common_ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								performDeleteAction(mWaypointIds);
								// removeDialog discards the cached dialog, so the next showDialog
								// builds a new one that reads the current mWaypointIds instead of
								// reusing stale state.
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						})
					.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						})
					.create();			
				break;
				
			case DIALOG_CONFIRM_DELETE_ALL:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_confirm_delete_all_waypoint)
					.setMessage(R.string.msg_confirm_delete_all_waypoint)
					.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								performDeleteAction(mWaypointIds);
								removeDialog(DIALOG_CONFIRM_DELETE_ALL);
							}
						})
					.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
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
								/* User clicked OK */
								removeDialog(DIALOG_SDCARD_NOT_AVAILABLE);
							}
						})
					.create();
			
				break;
			
			case DIALOG_EDIT_TITLE:
				
				// Get the view to add to the dialog
				LayoutInflater factory = ApplicationGlobals.sLayoutFactory;
				View dialogView = factory.inflate(R.layout.dialog_enter_title, null);
				
				// Initialize some local fields
				final EditText titleField = (EditText) dialogView.findViewById(R.id.title);
				final EditText notesField = (EditText) dialogView.findViewById(R.id.notes);
				
				// Construct our map download info
				final int mapId = mWaypointIds[0];
				final MapDownloadInfo mapDownloadInfo = MapUtils.getMapDownloadInfo(mapId, null, null);
				
				// If no info is found, dialog stays null and onCreateDialog returns null for this
				// id.
				if(mapDownloadInfo != null) {
					
					// Set the text
					titleField.setText(mapDownloadInfo.mTitle);
					notesField.setText(mapDownloadInfo.mDescription);
					titleField.setHint(mapDownloadInfo.mTitle);
					
					// Show the dialog
					dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_map_title)
						.setView(dialogView)
						.setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									// Get the user inputs
									String mapTitle = titleField.getText().toString().trim();
									String mapNotes = notesField.getText().toString().trim();
									
									// Create the msg data
									Bundle msgData = new Bundle();
									// An empty or whitespace-only title keeps the existing title.
									// Notes are stored as typed, so clearing them saves an empty
									// string.
									msgData.putString("title", TextUtils.isEmpty(mapTitle) ? mapDownloadInfo.mTitle : mapTitle);
									msgData.putString("notes", mapNotes);
									
									// Check for duplicate title
									if(MapUtils.isDuplicateMapTitle(getBaseContext(), msgData.getString("title"), mapId, mapDownloadInfo.mResourceType)) {
										
										// Show the duplicate title dialog
										showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
									}
									else {

										// Send a message with the update
										Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_EDIT_TITLE);
										msg.setData(msgData);
										// The database update is applied on the main thread by
										// ActivityHandler after a 100 ms delay, not inside this
										// click handler.
										mActivityHandler.sendMessageDelayed(msg, 100);
										
										// Remove the dialog
										removeDialog(DIALOG_EDIT_TITLE);
									}
								}
							}
						)
						.setNegativeButton(R.string.common_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									/* User clicked Cancel */
									removeDialog(DIALOG_EDIT_TITLE);
								}
							}
						)
						.create();
				}
				
				break;
			
			case DIALOG_DOWNLOAD_DUPLICATE_TITLE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.error_download_duplicate_title)
					.setPositiveButton(R.string.common_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked OK, go back to the title dialog */
								removeDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
								// The edit dialog is reopened on the same mWaypointIds[0], so the
								// user can pick another title.
								showDialog(DIALOG_EDIT_TITLE);
							}
						})
					.create();
				
				break;
		}	
		return dialog;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared before inflating because this runs every time the menu opens, and
    	// inflating again would add duplicate items.
    	menu.clear();
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.saved_list_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	switch(item.getItemId()) {
    		case R.id.menu_delete_all:
    			int listCount = ((SavedWaypointsListAdapter) getListView().getAdapter()).getDownloadCount();
    			// With an empty list no confirmation is shown, but the item still counts as
    			// handled.
    			if(listCount != 0) {
    			
	    			// Get the list of waypoints to be deleted from the database
	    	        mWaypointIds = MapUtils.getListFromDatabase(getBaseContext(), 2);
	    			showDialog(DIALOG_CONFIRM_DELETE_ALL);
    			}
    			result = true;
    		break;
    	}
    	return result;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int mapId = item.getItemId();
    	int menuId = item.getGroupId();
    	boolean result = false;
    	switch (menuId) {
    		case R.string.download_action_delete:
    			// The context item id carries the map id and the group id carries the action,
    			// which is why the switch is on getGroupId.
    			mWaypointIds = new Integer[] {mapId};
    			showDialog(DIALOG_CONFIRM_DELETE);
    			result = true;
    		break;
    		case R.string.download_action_open_main_map:
    			Intent waypointIntent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
	    		waypointIntent.setClass(getBaseContext(), MapActivity.class);
	    		waypointIntent.putExtra("id.waypoint", mapId);
	    		startActivity(waypointIntent);
	    		result = true;
    		break;
    		case R.string.download_action_rename:
    			mWaypointIds = new Integer[] {mapId};
    			removeDialog(DIALOG_EDIT_TITLE);
    			showDialog(DIALOG_EDIT_TITLE);
    			result = true;
    		break;
    		case R.string.menu_waypoint_guidance:
            	Intent guidanceIntent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
        		guidanceIntent.setClass(getBaseContext(), MapActivity.class);
        		guidanceIntent.putExtra("id.waypoint", mapId);
        		guidanceIntent.putExtra("waypoint_guidance", true);
        		// There is no break, so the result comes from super.onContextItemSelected rather
        		// than being forced to true.
        		startActivity(guidanceIntent);
        		// falls through to the default handling
        	default:
        		result = super.onContextItemSelected(item);
        }
    	return result;
    }
    
    /**
     * ActivityHandler
     * 
     * Applies title and notes edits to the database on behalf
     * of the activity and refreshes the list.
     */
    private class ActivityHandler extends Handler {
    	
    	private static final int MESSAGE_EDIT_TITLE = 0;
    	
        @Override
        public void handleMessage(final Message msg) {
        	Bundle msgData = msg.getData();
            switch (msg.what) {
                case ActivityHandler.MESSAGE_EDIT_TITLE:
                	
                	if(msgData != null) {
                		// The id is read when the message is handled, not when it was sent, so any
                		// change to mWaypointIds during the delay changes which row is updated.
                		Integer mapId =  mWaypointIds[0];
	                	String mapTitle = msgData.getString("title");
	                	String mapNotes = msgData.getString("notes");
	                	ContentValues values = new ContentValues();
	                	values.put("title", mapTitle);
	                	values.put("description", mapNotes);
	                	values.put("modified_time", System.currentTimeMillis());
	                	
	                	// Update the database
	                	getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mapId), values, null, null);
	                	
	                	// Update the list
	                	updateList();
                	}
                    break;
            }
        }
    }
    
	/**
	 * A new task is created on each call because an AsyncTask instance can only be executed once.
	 */
	private void performDeleteAction(Integer[] mapIds) {
		DeleteMapTask deleteMapTask = new DeleteMapTask(R.string.download_action_delete);
		mDeleteTask = deleteMapTask;
		deleteMapTask.execute(mapIds);
	}

	/**
	 * DeleteMapTask
	 * 
	 * An AsyncTask for deleting a list of maps/waypoints.
	 *
	 */
	public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {
		
		private int mAction;
		private Integer[] mIdsToDelete;
		/**
		 * The activity currently showing the progress dialog.
		 */
		SavedWaypointsListActivity mActivity = SavedWaypointsListActivity.this;
		
		DeleteMapTask() {
			
	        // Set an exception handler so we see when something is failing
			Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	    	
			mAction = -1;
		}
		
		/**
		 * @param action The action we are trying to perform, such as delete
		 */
		DeleteMapTask(int action) {
			mAction = action;
		}
		
		@Override
		protected void onPreExecute() {
			// Show the dialog
			showDialog(DIALOG_DELETE_IN_PROGRESS);
		}
		
		@Override
		public Void doInBackground(Integer... mapIds) {
			
			// Set the ids to delete
			mIdsToDelete = mapIds;
			
			// Loop and delete all of the selected maps
			for (int i = 0, len = mIdsToDelete.length; i < len; i++) {
				
				// Get the ID
				int id = mIdsToDelete[i];
				
				MapUtils.deleteSavedMap(SavedWaypointsListActivity.this, id, true);
			}
			return null;
		}
		
		@Override
	    public void onPostExecute(Void voidResult) {
	        // More than one id gets the plural toast. Zero or one id gets the singular toast.
	        if(mIdsToDelete.length > 1) {
	        	UIUtils.showDefaultToast(getBaseContext(), R.string.toast_waypoints_delete_done, false);
	        }
	        else {
	        	UIUtils.showDefaultToast(getBaseContext(), R.string.toast_waypoint_delete_done, false);
	        }
			
	        // Update the list
			mActivity.updateList();
			
			// Remove the dialog
			mActivity.removeDialog(DIALOG_DELETE_IN_PROGRESS);
	    }	
	}
    
	/**
	 * The adapter reloads from the database off the main thread, then notifyDataSetChanged is
	 * posted through mActivityHandler so the views are only touched on the main thread.
	 */
	private void updateList() {
		
		// Run this in separate thread
        new Thread() {
        	@Override
        	public void run() {
        		
        		// Implement the changes to display.
        		// get a handle to the list and update it 
            	ListView listView = getListView();
            	SavedWaypointsListAdapter adapter = (SavedWaypointsListAdapter) listView.getAdapter();
            	adapter.updateListFromDatabase();
                mActivityHandler.post(mUpdateResults);
            }
        }.start();
	}
}
