/*
 * Lists saved tracks from the tracks content provider, newest first, and lets the user open,
 * delete, export, rename or import them. Long-pressing a row stores that row's position and track
 * id in shared fields. The menu handlers and the numbered dialogs read those fields later, so the
 * context menu must run before any per-track action. Dialogs are built on demand by id in
 * onCreateDialog, and rename and delete go through the provider utilities of the shared
 * TrackingHelper. GPX import runs on a background thread, which posts its toast, list refresh and
 * dialog removal back to the UI thread.
 */
package com.dalsatix.android.gaiagps.lite.maps.tracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.tracks.ExportAllTracks;
import com.dalsatix.android.gaiagps.lite.tracks.MyTracksDeleteAllTracks;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TracksColumns;
import com.dalsatix.android.gaiagps.lite.tracks.io.GpxImporter;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.FileBrowser;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.net.URLDecoder;

public class SavedTracksListActivity extends ListActivity {

	/**
	 * Shared application helper, used to learn which track is recording and to reach the track
	 * provider utilities.
	 */
	private TrackingHelper mTrackingHelper;
	/**
	 * Created the first time import is chosen, then reused for later imports.
	 */
	private FileBrowser mFileBrowser;
	private Cursor tracksCursor = null;
	/**
	 * Set by the context menu listener: the list position and track id of the last long-pressed
	 * row; trackId stays -1 until a row has been long-pressed.
	 */
	private int contextPosition = -1;
	private long trackId = -1;
	/**
	 * Cached in onCreate so the context menu can read the track name without looking the column up
	 * again.
	 */
	private int nameIdx = -1;

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them to build each dialog.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 100;
	public static final int DIALOG_EDIT_TITLE = 101;
	private static final int DIALOG_DOWNLOAD_DUPLICATE_TITLE = 102;
	private static final int DIALOG_EXPORTING_TRACKS = 103;
	private static final int DIALOG_IMPORTING_TRACKS = 104;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			trackId = savedInstanceState.getLong("trackId", -1);
		}
		// Wraps the previous default handler so the app's handler can pass uncaught UI-thread
		// exceptions on to it.
		Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

		mTrackingHelper = ApplicationUtils.getGaiaApplication(this).getTrackingHelper();
		
		ListView listView = getListView();
		listView.setOnCreateContextMenuListener(contextMenuListener);

		// A null projection returns all columns, and the sort on _id descending puts the highest,
		// newest ids first; startManagingCursor ties the cursor to the activity lifecycle.
		tracksCursor = getContentResolver().query(TracksColumns.CONTENT_URI, null, null, null, "_id DESC");
		startManagingCursor(tracksCursor);
		// Throws IllegalArgumentException if the result has no "name" column.
		nameIdx = tracksCursor.getColumnIndexOrThrow("name");

		SimpleCursorAdapter listAdapter = new SavedTracksListAdapter(this, tracksCursor);
		setListAdapter(listAdapter);

		listView.setVerticalScrollBarEnabled(true);
		listView.setItemsCanFocus(true);
		// A cache color hint of 0 is transparent, so scrolling does not paint a solid background
		// behind the rows.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SavedTracksListActivity.this, SavedResourceDetailsActivity.class);
				// The adapter's row id is the cursor _id, passed to the details screen as an int
				// extra.
				intent.putExtra("id.track", (int)id);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((SavedTracksListAdapter)getListAdapter()).onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("trackId", trackId);
	}

	@Override
	protected void onPause() {
		((SavedTracksListAdapter)getListAdapter()).onPause();
		super.onPause();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		Log.d("GaiaGPS", "SavedTracksListActivity onDestroy called..");
	}

	private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// With no tracks, the only row is the adapter's placeholder, so no menu is built for
			// it.
			if (tracksCursor.getCount() == 0) return;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			contextPosition = info.position;
			// Column 0 of the full-projection result is read as the track id, which the menu and
			// dialog handlers reuse.
			tracksCursor.moveToPosition(contextPosition);
			menu.setHeaderTitle(tracksCursor.getString(nameIdx));
			trackId = tracksCursor.getLong(0);
			// Each item id is its own string resource id, and onMenuItemSelected switches on those
			// ids.
			menu.add(Menu.NONE, R.string.download_action_open_main_map, Menu.NONE, R.string.download_action_open_main_map);
			// Delete is left out only when a recording is active and its track id equals this
			// row's id.
			if (!mTrackingHelper.isRecording() || !(trackId == mTrackingHelper.getRecordingTrackId())) {
				// do not show 'delete' if track currently recording
				menu.add(Menu.NONE, R.string.download_action_delete, Menu.NONE, R.string.download_action_delete);
			}
			menu.add(Menu.NONE, R.string.menu_export_track, Menu.NONE, R.string.menu_export_track);
			menu.add(Menu.NONE, R.string.download_action_rename, Menu.NONE, R.string.download_action_rename);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_CONFIRM_DELETE:
				// On OK, deletes the track whose id the context menu stored, then asks the adapter
				// to redraw.
				dialog = new AlertDialog.Builder(SavedTracksListActivity.this).setTitle(R.string.dialog_title_confirm_delete_track).setMessage(
						R.string.msg_confirm_delete_track).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mTrackingHelper.getProviderUtils().deleteTrack(trackId);
						notifyDataSetChanged();
						dismissDialog(DIALOG_CONFIRM_DELETE);
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog(DIALOG_CONFIRM_DELETE);
					}
				}).create();
				break;
			// Each close calls removeDialog rather than dismissDialog, so the next showDialog
			// rebuilds this dialog and reloads the track for the current trackId.
			case DIALOG_EDIT_TITLE:
				LayoutInflater factory = ApplicationGlobals.sLayoutFactory;
				View textEntryView = factory.inflate(R.layout.dialog_enter_title, null);
				final EditText titleField = (EditText)textEntryView.findViewById(R.id.title);
				final EditText notesField = (EditText)textEntryView.findViewById(R.id.notes);
				final MyTracksProviderUtils providerUtil = mTrackingHelper.getProviderUtils();
				final Track track = providerUtil.getTrack(trackId);
				// No track for the stored id yields a null dialog.
				if (track == null) {
					dialog = null;
				} else {
					titleField.setText(track.getName());
					notesField.setText(track.getDescription());
					// The hint shows the old name if the user clears the field.
					titleField.setHint(track.getName());
					dialog = new AlertDialog.Builder(SavedTracksListActivity.this).setTitle(
							R.string.dialog_title_map_title).setView(textEntryView).setPositiveButton(R.string.common_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									String title = titleField.getText().toString().trim();
									String description = notesField.getText().toString().trim();
									// A duplicate title shows the error dialog, leaves the track
									// unchanged and leaves this dialog registered, not removed.
									if (providerUtil.isDuplicateTitle(getBaseContext(), title, trackId)) {
										showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
									} else {
										track.setName(title);
										track.setDescription(description);
										providerUtil.updateTrack(track);
										removeDialog(DIALOG_EDIT_TITLE);
									}
								}
							}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_EDIT_TITLE);
						}
					}).create();
				}
				break;
			// Its OK button calls showDialog for the edit dialog again; that dialog was never
			// removed, so the cached instance comes back with the user's typed text still in it.
			case DIALOG_DOWNLOAD_DUPLICATE_TITLE:
				dialog = new AlertDialog.Builder(SavedTracksListActivity.this).setTitle(R.string.dialog_title_error).setMessage(
						R.string.error_download_track_duplicate_title).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
						showDialog(DIALOG_EDIT_TITLE);
					}
				}).create();
				break;
			case DIALOG_EXPORTING_TRACKS:
				// Progress dialogs shown while export or import runs; callers remove them when the
				// work ends.
				dialog = UIUtils.buildDialogProgress(this, R.string.msg_tracks_exporting);
				break;
			case DIALOG_IMPORTING_TRACKS:
				dialog = UIUtils.buildDialogProgress(this, R.string.msg_tracks_importing);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// When a superclass handler has already consumed the item, this returns false without
		// acting on it.
		if (super.onMenuItemSelected(featureId, item)) {
			return false;
		}
		switch (item.getItemId()) {
			case R.string.download_action_open_main_map:
				// CLEAR_TOP brings an existing MapActivity in the task to the top instead of
				// stacking a new one, and it receives the stored track id.
				Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(getBaseContext(), MapActivity.class);
				intent.putExtra("id.track", (int)trackId);
				intent.putExtra("waypoint_guidance", false);
				startActivity(intent);
				return true;
			case R.string.download_action_delete:
				showDialog(DIALOG_CONFIRM_DELETE);
				return true;
			case R.string.menu_export_track:
				// Passing trackId limits the export to that one track; onStart wraps showDialog in
				// runOnUiThread so it works from whichever thread ExportAllTracks calls it on,
				// while onCancel and onEnd remove the dialog directly.
				new ExportAllTracks(this, trackId, new ExportAllTracks.ExportProgressListener(){

					@Override
					public void onCancel() {
						removeDialog(DIALOG_EXPORTING_TRACKS);
					}

					@Override
					public void onEnd() {
						removeDialog(DIALOG_EXPORTING_TRACKS);
					}

					@Override
					public void onStart() {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								showDialog(DIALOG_EXPORTING_TRACKS);
							}});
					}});
				return true;
			case R.string.download_action_rename:
				removeDialog(DIALOG_EDIT_TITLE);
				showDialog(DIALOG_EDIT_TITLE);
				return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every open so the item visibility follows the
		// current track count.
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.saved_tracks_menu, menu);

		// getDownloadCount counts real tracks and excludes the placeholder row, so export-all and
		// delete-all are hidden when there are no tracks.
		int downloadCount = ((SavedTracksListAdapter)getListView().getAdapter()).getDownloadCount();
		MenuItem item = menu.findItem(R.id.menu_export_all_tracks);
		item.setVisible(downloadCount == 0 ? false : true);
		item = menu.findItem(R.id.menu_delete_all);
		item.setVisible(downloadCount == 0 ? false : true);
		item = menu.findItem(R.id.menu_import_track);
		item.setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_export_all_tracks:
				new ExportAllTracks(this, new ExportAllTracks.ExportProgressListener(){

					@Override
					public void onCancel() {
						removeDialog(DIALOG_EXPORTING_TRACKS);
					}

					@Override
					public void onEnd() {
						removeDialog(DIALOG_EXPORTING_TRACKS);
					}

					@Override
					public void onStart() {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								showDialog(DIALOG_EXPORTING_TRACKS);	
							}});
					}});
				return true;
			case R.id.menu_delete_all:
				new MyTracksDeleteAllTracks(this, null).handleMessage(null);
				return true;
			case R.id.menu_import_track:
				// The filter skips hidden entries and keeps directories so the user can navigate;
				// it keeps files whose name contains ".gpx" anywhere, so "a.gpx.bak" also passes.
				if (mFileBrowser == null) {
					FileFilter fileFilter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							if (pathname.isHidden()) {
								return false;
							} else if (pathname.isDirectory()) {
								return true;
							} else if (pathname.isFile()) {
								return (pathname.getName().indexOf(".gpx") != -1);
							} 
							return false;
						}
					};
					mFileBrowser = new FileBrowser(this, fileFilter, false, false);
				}
				String path;
				// Browsing starts at /sdcard when the SD card is available and at the filesystem
				// root otherwise.
				if (ApplicationUtils.isSDCardAvailable()) {
					path = "/sdcard";
				} else {
					path = "/";
				}
				mFileBrowser.show(R.string.menu_import_track, path, new FileBrowser.OnClickListener() {
					@Override
					public void onClick(String selectedPath, boolean isFile) {
						// Every selection is forwarded; importTrackFile ignores non-GPX paths.
						importTrackFile(selectedPath);
					}
				});
				return true;
		}
		return false;
	}


	private void importTrackFile(final String filePath) {
		// Returns silently for a null or empty path, or one without ".gpx" in it.
		if (TextUtils.isEmpty(filePath) || !(filePath.indexOf(".gpx") != -1)) {
			// Only accept .gpx files
			return;
		}
		try {
			// The progress dialog is shown before the thread starts. The thread's final
			// runOnUiThread removes it on success and on failure; the outer catch removes it if
			// setting up the thread throws.
			showDialog(DIALOG_IMPORTING_TRACKS);

			final MyTracksProviderUtils providerUtils = ApplicationUtils.getGaiaApplication(this).getTrackingHelper().getProviderUtils();

			Thread importThread = new Thread(new Runnable() {
				@Override
				public void run() {
					FileInputStream is = null;
					try {
						is = new FileInputStream(new File(URLDecoder.decode(filePath)));
						GpxImporter.importGPXFile(is, providerUtils);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UIUtils.showDefaultToast(getBaseContext(), R.string.toast_tracks_imported, false);
								((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UIUtils.showDefaultToast(getBaseContext(), R.string.error_tracks_import_failed, false);
							}
						});
						Log.e("GaiaGPS", "error importing gpx file..", e);
					} finally {
						// Close errors are swallowed so they cannot replace the import result
						// already reported.
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {

							}
						}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Replaces the activity's intent with an empty one before removing the
							// progress dialog.
							setIntent(new Intent());
							removeDialog(DIALOG_IMPORTING_TRACKS);
						}
					});
				}
			});
			importThread.start();

		} catch (Exception e) {
			UIUtils.showDefaultToast(getBaseContext(), R.string.error_tracks_import_failed, false);
			Log.e("GaiaGPS", "error importing gpx file..", e);
			removeDialog(DIALOG_IMPORTING_TRACKS);
		}
	}

	/**
	 * Used after a delete to tell the cursor adapter its data changed.
	 */
	private void notifyDataSetChanged() {
		((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
	}
}
