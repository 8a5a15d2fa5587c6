/*
 * Lists the saved and downloading maps and lets the user open, pause, resume, restart, rename or
 * delete them, while keeping the list current as the download tables change. A content observer on
 * the download and parameter URIs queues a handler message three seconds later. The handler
 * reloads the adapter on a worker thread and posts notifyDataSetChanged back to the main thread,
 * waiting while a finger is on the list. Menu actions store their target ids in mMapIds, which the
 * confirm, rename and title-edit steps read later, so mMapIds must be set before those dialogs are
 * shown. Deletes and restarts run in DeleteMapTask, which is carried across configuration changes.
 */
package com.dalsatix.android.gaiagps.lite.maps;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.IMapDownloadService;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.listadapter.SavedMapsListAdapter;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

public class SavedMapsListActivity extends ListActivity {

    /**
     * Dialog ids for showDialog and onCreateDialog. They share one switch with the public ids 104
     * and 105 below, so every value must stay distinct.
     */
    private static final int DIALOG_DELETE_IN_PROGRESS = 101;
    private static final int DIALOG_CONFIRM_DELETE = 102;
    private static final int DIALOG_CONFIRM_DELETE_ALL = 103;
    private static final int DIALOG_DOWNLOAD_DUPLICATE_TITLE = 106;

    private DownloadContentObserver mContentObserver;
    private ActivityHandler mActivityHandler;
    /**
     * Ids that the pending dialog or handler message acts on. It holds one id for delete, rename
     * and pause, or every id from MapUtils.getListFromDatabase for delete all. It is saved in the
     * instance state, so a recreated confirm or rename dialog still finds its target.
     */
    private Integer[] mMapIds;
    /**
     * The delete or restart task last started, handed on to the activity recreated after a
     * configuration change so that it closes the progress dialog there.
     */
    private DeleteMapTask mDeleteTask;
    /**
     * True from ACTION_DOWN until UP, CANCEL or OUTSIDE on the list. MESSAGE_QUEUE_FOR_UPDATE
     * postpones refreshes while it is set, so rows do not shift under the finger.
     */
    private boolean mTouchInProgress;

    public static final int DIALOG_SDCARD_NOT_AVAILABLE = 104;
    public static final int DIALOG_EDIT_TITLE = 105;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any dialog is rebuilt, because the confirm, rename and edit-title paths
        // all read mMapIds.
        if (savedInstanceState != null) {
            mMapIds = (Integer[]) savedInstanceState.getSerializable("mapIds");
        }
        // A delete or restart left by the previous instance is pointed at this activity, so its
        // onPostExecute removes the progress dialog shown here.
        mDeleteTask = (DeleteMapTask) getLastNonConfigurationInstance();
        if (mDeleteTask != null) {
            mDeleteTask.mActivity = this;
        }

        // Wraps whatever default handler is already set and installs the wrapper on the main
        // thread.
        Thread.currentThread().setUncaughtExceptionHandler(
                new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

        // Create a Handler and observer to listen for content changes.
        mActivityHandler = new ActivityHandler();
        mContentObserver = new DownloadContentObserver();

        // Both URIs are observed with descendants, so a change to any single download row or to
        // its thread parameters triggers a refresh.
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD, true, mContentObserver);
        getContentResolver().registerContentObserver(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, true, mContentObserver);

        ListView listView = getListView();
        listView.setAdapter(new SavedMapsListAdapter(this));
        listView.setVerticalScrollBarEnabled(true);
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(0); // prevent black background on slide up/down.

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MOVE and other actions leave the flag as it is.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchInProgress = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        mTouchInProgress = false;
                        break;
                    default:
                        break;
                }
                // Leave the 'return false' to let the
                // touch processing continue to the list item.
                return false;
            }

        });

        // Starts a background load; the list stays empty until mUpdateResults runs on the main
        // thread.
        updateList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pending list refreshes are dropped here, since onResume reloads the list. A title
        // edit, pause or service start already queued still runs.
        mActivityHandler.removeMessages(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE);
        // Also drops a posted notifyDataSetChanged that has not yet run.
        mActivityHandler.removeCallbacks(mUpdateResults);
        System.gc(); // clean up
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, because refreshes queued while paused were removed in onPause.
        updateList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Integer[] is Serializable, so the ids go into the bundle and survive rotation and
        // process restore.
        outState.putSerializable("mapIds", mMapIds);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null until a delete or restart has been started; otherwise the last task, finished or
        // not, which the next onCreate re-targets.
        return mDeleteTask;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mContentObserver != null) {
            // One call removes the observer from both URIs it was registered on.
            getContentResolver().unregisterContentObserver(mContentObserver);
        }

        System.gc(); // clean up
        Log.d("GaiaGPS", "SavedTracksListActivity onDestroy called..");
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Stays null for an unknown id, and for DIALOG_EDIT_TITLE when the map record cannot be
        // read.
        Dialog dialog = null;

        switch (id) {

            case DIALOG_DELETE_IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.msg_deleting));
                progressDialog.setIndeterminate(true);
                // Not cancelable, so the progress dialog stays up until
                // DeleteMapTask.onPostExecute removes it.
                progressDialog.setCancelable(false);

                dialog = progressDialog;
                break;

            case DIALOG_CONFIRM_DELETE:

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_confirm_delete)
                        .setMessage(R.string.msg_confirm_delete)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes whatever mMapIds holds when OK is pressed: the single id
                                // stored by the delete context action.
                                performDeleteAction(mMapIds);
                                // removeDialog rather than dismiss drops the cached dialog, so the
                                // next showDialog builds it again.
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
                                // Here mMapIds holds every id that getListFromDatabase returned
                                // when delete all was chosen.
                                performDeleteAction(mMapIds);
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
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(DIALOG_SDCARD_NOT_AVAILABLE);
                            }
                        })
                        .create();
                break;

            case DIALOG_EDIT_TITLE:

                // Built from the current record each time, because the rename action removes any
                // cached copy first. The title and notes shown are therefore those of mMapIds[0].
                final View layout = ApplicationGlobals.sLayoutFactory.inflate(R.layout.dialog_enter_title, null);
                final EditText titleField = (EditText) layout.findViewById(R.id.title);
                final EditText notesField = (EditText) layout.findViewById(R.id.notes);

                final int mapId = mMapIds[0];
                final MapDownloadInfo mapDownloadInfo = MapUtils.getMapDownloadInfo(mapId, null, null);

                if (mapDownloadInfo != null) {
                    titleField.setText(mapDownloadInfo.mTitle);
                    notesField.setText(mapDownloadInfo.mDescription);
                    // The old title is shown as a hint if the field is cleared; an empty entry
                    // also falls back to it on OK.
                    titleField.setHint(mapDownloadInfo.mTitle);

                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.dialog_title_map_title)
                            .setView(layout)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String mapTitle = titleField.getText().toString().trim();
                                    String notes = notesField.getText().toString().trim();

                                    Bundle bundle = new Bundle();
                                    // Example: a title of only spaces trims to empty, so the
                                    // stored title stays the existing one.
                                    bundle.putString("title", TextUtils.isEmpty(mapTitle) ? mapDownloadInfo.mTitle : mapTitle);
                                    bundle.putString("notes", notes);

                                    boolean isDuplicateTitle = MapUtils.isDuplicateMapTitle(getBaseContext(),
                                            bundle.getString("title"), mapId, mapDownloadInfo.mResourceType);

                                    // The button press has already closed the rename dialog but
                                    // left it cached. The error dialog's OK shows it again with
                                    // the user's text still in place.
                                    if (isDuplicateTitle) {
                                        showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
                                    } else {
                                        // The database update runs in the handler 100 ms later.
                                        // That code reads the id again from mMapIds[0], not from
                                        // this message.
                                        Message message = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_EDIT_TITLE);
                                        message.setData(bundle);
                                        mActivityHandler.sendMessageDelayed(message, 100);
                                        removeDialog(DIALOG_EDIT_TITLE);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    removeDialog(DIALOG_EDIT_TITLE);
                                }
                            })
                            .create();
                }
                break;

            case DIALOG_DOWNLOAD_DUPLICATE_TITLE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.error_download_duplicate_title)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
                                // Shows the cached rename dialog again rather than a fresh one, so
                                // the typed title and notes are kept.
                                showDialog(DIALOG_EDIT_TITLE);
                            }
                        })
                        .create();
                break;
        }

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is used as the map id, and the group id as the string resource of the
        // action.
        int id = item.getItemId();
        int action = item.getGroupId();

        // Every action, including open, is refused while external storage is unavailable.
        if (!ApplicationUtils.isSDCardAvailable()) {
            showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
        } else {

            // Pausing needs a bound service call, not just a content update. It is delayed 500 ms
            // and carries the id in the message to the handler.
            if (action == R.string.download_action_pause) {
                mMapIds = new Integer[] {
                    id
                };
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_PAUSE_DOWNLOAD, id, 0),
                        500);
            } else {

                // Open, rename and delete return at once. Resume and restart break out of the
                // switch and fall through to start the download service 250 ms later.
                switch (action) {

                    case R.string.download_action_open_main_map:
                        // Passes the map id as the "id" extra with a custom action string.
                        Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
                        intent.setClass(getBaseContext(), MapActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        return true;

                    case R.string.download_action_resume:
                        // Only resets the row to pending; the service start queued below follows.
                        performResumeAction(id);
                        break;

                    case R.string.download_action_rename:
                        mMapIds = new Integer[] {
                            id
                        };
                        // Drops any cached rename dialog so it is rebuilt for this map's id.
                        removeDialog(DIALOG_EDIT_TITLE);
                        showDialog(DIALOG_EDIT_TITLE);
                        return true;

                    case R.string.download_action_restart:
                        performRestartAction(id);
                        break;

                    case R.string.download_action_delete:
                        mMapIds = new Integer[] {
                            id
                        };
                        showDialog(DIALOG_CONFIRM_DELETE);
                        return true;
                }

                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_START_SERVICE),
                        250);
            }
        }
        // Pause, the storage error and resume or restart all end here and return the superclass
        // result.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu opens, so nothing from an earlier inflate remains.
        menu.clear();
        getMenuInflater().inflate(R.menu.saved_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {

            case R.id.menu_delete_all:

                if (!ApplicationUtils.isSDCardAvailable()) {
                    showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
                } else {

                    // Nothing happens when the adapter reports no downloads.
                    int count = ((SavedMapsListAdapter) getListView().getAdapter()).getDownloadCount();
                    if (count != 0) {
                        // The ids are read from the database at the moment of the choice, not
                        // taken from the rows on screen.
                        mMapIds = MapUtils.getListFromDatabase(getBaseContext(), 1);
                        showDialog(DIALOG_CONFIRM_DELETE_ALL);
                    }
                }
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    private void performDeleteAction(Integer[] idsToDelete) {
        // Kept so it can be handed to a recreated activity through
        // onRetainNonConfigurationInstance.
        mDeleteTask = (DeleteMapTask) new DeleteMapTask(R.string.download_action_delete).execute(idsToDelete);
    }

    private void performResumeAction(int id) {
        ContentValues values = new ContentValues();
        values.put("status", MapDownloadConstants.STATUS_PENDING);
        values.put("notification_updated", 0);
        // Marks the single download pending and clears notification_updated through the content
        // provider.
        getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), values, null, null);
        UIUtils.showDefaultToast(getBaseContext(), R.string.toast_download_queued, false);
    }

    private void performRestartAction(int id) {
        // Restart reuses the delete task with records kept, then re-queues the same id when the
        // task finishes.
        mDeleteTask = (DeleteMapTask) new DeleteMapTask(R.string.download_action_restart).execute(id);
    }

    private void updateList() {
        // A new thread reloads the adapter on each call. Only notifyDataSetChanged is posted back,
        // because list views must be told of changes on the main thread.
        new Thread() {
            public void run() {
                ListView listView = getListView();
                ((SavedMapsListAdapter) listView.getAdapter()).updateListFromDatabase();
                mActivityHandler.post(mUpdateResults);
            }
        }.start();
    }

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            final ListView listView = getListView();
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * Deletes the given ids in the background behind a progress dialog. With the restart action it
     * keeps the download rows, then resets each one to pending with zeroed thread counters and
     * starts the service.
     */
    public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {

        private Integer[] mIdsToDelete;
        /**
         * Stays -1 unless the action constructor sets it. Only download_action_restart changes
         * behaviour; any other value also deletes the download records.
         */
        private int mAction = -1;
        /**
         * The activity currently showing the progress dialog.
         */
        SavedMapsListActivity mActivity = SavedMapsListActivity.this;

        DeleteMapTask() {
            Thread.currentThread().setUncaughtExceptionHandler(
                    new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }

        DeleteMapTask(int action) {
            mAction = action;
        }

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_DELETE_IN_PROGRESS);
        }

        @Override
        public Void doInBackground(Integer... params) {
            // Kept for onPostExecute, which picks the toast and the rows to re-queue from it.
            mIdsToDelete = params;

            boolean clearDownloadRecord = true;
            // Restart removes the map data but keeps its download row so it can be queued again.
            if (mAction == R.string.download_action_restart) {
                clearDownloadRecord = false;
            }

            for (int id : mIdsToDelete) {
                MapUtils.deleteSavedMap(SavedMapsListActivity.this, id, clearDownloadRecord);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            Context context = getApplicationContext();

            // Perform action on completion based on the type of deletion action performed.
            if (mIdsToDelete.length > 1) {
                UIUtils.showDefaultToast(context, R.string.toast_maps_delete_done, false);
            } else {
                UIUtils.showDefaultToast(context, R.string.toast_map_delete_done, false);
            }

            if (mAction == R.string.download_action_restart) {
                // Re-enqueue the map for downloading
                for (int id : mIdsToDelete) {
                    ContentValues values = new ContentValues();
                    // The same pending and notification reset that performResumeAction applies.
                    values.put("status", MapDownloadConstants.STATUS_PENDING);
                    values.put("notification_updated", 0);
                    getContentResolver()
                            .update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), values,
                                    null, null);

                    // Reset params
                    ContentValues paramValues = new ContentValues();
                    // Zeroes the four per-thread counters, so the stored progress for this map
                    // starts again at zero.
                    paramValues.put("thread_1_downloaded_count", 0);
                    paramValues.put("thread_2_downloaded_count", 0);
                    paramValues.put("thread_3_downloaded_count", 0);
                    paramValues.put("thread_4_downloaded_count", 0);
                    getContentResolver().update(ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id),
                            paramValues, null, null);
                }

                UIUtils.showDefaultToast(context, R.string.toast_download_queued, false);
                // Uses the application context, which stays valid if the activity was recreated
                // while the task ran.
                context.startService(new Intent(context, MapDownloadService.class));
            }

            // Uses mActivity rather than the outer instance, because after a rotation the progress
            // dialog belongs to the new activity.
            mActivity.removeDialog(DIALOG_DELETE_IN_PROGRESS);
        }
    }

    private class DownloadContentObserver extends ContentObserver {

        public DownloadContentObserver() {
            // The Handler is created on the main thread during onCreate, so onChange runs there
            // too.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Coalesces bursts: while a refresh is pending, further changes add nothing, so a
            // burst of changes within three seconds yields one refresh.
            if (!mActivityHandler.hasMessages(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE)) {
                mActivityHandler.sendMessageDelayed(
                        mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE), 3000);
            }
        }
    }

    /**
     * Handles various activity related events.
     */
    private class ActivityHandler extends Handler {

        private static final int MESSAGE_QUEUE_FOR_UPDATE = 0;
        private static final int MESSAGE_EDIT_TITLE = 1;
        private static final int MESSAGE_PAUSE_DOWNLOAD = 2;
        private static final int MESSAGE_START_SERVICE = 3;

        @Override
        public void handleMessage(Message msg) {
            // Only MESSAGE_EDIT_TITLE carries data in its bundle.
            final Bundle bundle = msg.getData();
            switch (msg.what) {

                case MESSAGE_PAUSE_DOWNLOAD:
                {
                    final Context context = getApplicationContext();
                    final int pauseMapId = msg.arg1;

                    // Binding is asynchronous. The pause call runs in onServiceConnected, and
                    // after it the connection unbinds itself.
                    ServiceConnection serviceConnection = new ServiceConnection() {
                        public void onServiceConnected(ComponentName className, IBinder binder) {
                            try {

                                if (binder.isBinderAlive()) {
                                    IMapDownloadService mapDownloadService = IMapDownloadService.Stub.asInterface(binder);
                                    // Uses the id carried by the message, so later actions that
                                    // reassign mMapIds do not change which map is paused.
                                    mapDownloadService.pauseDownload(pauseMapId);
                                    mapDownloadService.updateDownloads();
                                    context.unbindService(this);
                                }
                            } catch (Exception e) {
                                Log.e("GaiaGPS", "error pausing download", e);
                            }
                        }

                        public void onServiceDisconnected(ComponentName className) {
                            Log.d("GaiaGPS", "onServiceDisconnected.. " + className);
                        }
                    };

                    // Starting the service before binding keeps it running after the unbind, since
                    // a started service outlives its bindings.
                    context.startService(new Intent(context, MapDownloadService.class));
                    boolean result = context
                            .bindService(new Intent(context, MapDownloadService.class), serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                    Log.d("GaiaGPS", "binding to service.. " + result);

                }
                break;

                case MESSAGE_QUEUE_FOR_UPDATE:
                    // While a finger is down, the refresh is pushed back another three seconds and
                    // retried, as many times as needed.
                    if (!mTouchInProgress) {
                        if (ApplicationGlobals.sLogV) {
                            Log.v("GaiaGPS", "ContentObserver received notification. updating list.");
                        }

                        updateList();
                    } else {
                        // Delay the update by couple of secs
                        sendMessageDelayed(obtainMessage(ActivityHandler.MESSAGE_QUEUE_FOR_UPDATE), 3000);
                    }
                    break;

                case MESSAGE_EDIT_TITLE:
                    if (bundle != null) {
                        // Edit the downloaded map title.
                        final int mapId = mMapIds[0];
                        final String newTitle = bundle.getString("title");
                        final String notes = bundle.getString("notes");

                        ContentValues values = new ContentValues();
                        values.put("title", newTitle);
                        values.put("description", notes);
                        // Stamps the edit time in milliseconds since the epoch.
                        values.put("modified_time", System.currentTimeMillis());
                        getContentResolver().update(
                                ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mapId), values,
                                null, null);
                    }
                    break;

                case MESSAGE_START_SERVICE:
                {
                    final Context context = getApplicationContext();
                    // Calling startService on a service that is already running only delivers
                    // another start request.
                    context.startService(new Intent(context, MapDownloadService.class));
                }
                break;
            }
        }
    }

}
