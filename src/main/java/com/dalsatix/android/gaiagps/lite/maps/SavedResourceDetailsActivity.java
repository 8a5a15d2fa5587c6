/*
 * Shows one saved map, waypoint or track in a two-tab screen: a map preview, plus notes that can
 * be edited. onCreate works out the resource id from the intent, loads its MapDownloadInfo and
 * fills the title, size, date and notes views. Each onResume builds the map component and a fresh
 * map view, then posts a delayed ActivityHandler message that draws the map area or the track.
 * onPause tears that view down again. The id, the type, the loaded info and mMapIds are shared by
 * the menu, the dialogs, the handler and DeleteMapTask. mInternalForward keeps the map alive while
 * the stats or chart screen is on top.
 */
package com.dalsatix.android.gaiagps.lite.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvinor.BasicMapComponent;
import com.renvinor.cache.Cache;
import com.renvinor.cache.CachingChain;
import com.renvinor.cache.MemoryCache;
import com.renvinor.components.Line;
import com.renvinor.components.MapPos;
import com.renvinor.components.Place;
import com.renvinor.components.PlaceLabel;
import com.renvinor.components.WgsBoundingBox;
import com.renvinor.components.WgsPoint;
import com.renvinor.fs.AndroidFileSystem;
import com.renvinor.ui.EventDrivenPanning;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.source.IMapSource;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.tracks.ChartActivity;
import com.dalsatix.android.gaiagps.lite.maps.tracks.StatsActivity;
import com.dalsatix.android.gaiagps.lite.maps.util.CustomMapComponent;
import com.dalsatix.android.gaiagps.lite.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomMapView;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomPlaceIcon;
import com.dalsatix.android.gaiagps.lite.tracks.ExportAllTracks;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.util.MyTracksUtils;
import com.dalsatix.android.gaiagps.lite.util.ActionBarHelper;
import com.dalsatix.android.gaiagps.lite.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.view.TitleBarView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that shows the resource (map, track, waypoint) details that was previously saved.
 */
public class SavedResourceDetailsActivity extends TabActivity {

	// Dialogs
	private static final int DIALOG_DELETE_IN_PROGRESS = 101;
	private static final int DIALOG_CONFIRM_DELETE = 102;
	/**
	 * Besides the menu, the duplicate-title error dialog reopens this dialog when its OK is
	 * pressed.
	 */
	public static final int DIALOG_EDIT_TITLE = 103;
	private static final int DIALOG_DOWNLOAD_DUPLICATE_TITLE = 104;
	public static final int DIALOG_SDCARD_NOT_AVAILABLE = 105;
	private static final int DIALOG_PROGRESS = 106;
	private static final int DIALOG_EXPORTING_TRACKS = 107;

	// Tab content
	private FrameLayout mContentView;

	// title
	private TextView mTitleView;

	// ids
	private int mId;
	/**
	 * Holds a one-element array {mId}, set by the rename and delete menu items. The delete
	 * confirmation and MESSAGE_EDIT_TITLE read it, so they rely on one of those items having run
	 * first.
	 */
	private Integer[] mMapIds;

	// track
	private MyTracksProviderUtils mProviderUtils;
	/**
	 * Loaded only when the screen is opened with "id.track" and stays null for maps and waypoints.
	 * MESSAGE_EDIT_TITLE updates it in place.
	 */
	private Track mTrack;

	// tab content views
	private EditText mNotesField;

	// map overlay view
	private ImageView mMapView;

	// fullscreen loading indicator
	private View mFullScreenView;

	// loading indicator
	private boolean mShowTrackLoading;
	/**
	 * These flags are set once in onCreate. Every onResume that is not a return from stats or
	 * chart shows the fullscreen indicator and schedules the matching draw message.
	 */
	private boolean mShowMapLoading;

	// Map component
	private CustomMapComponent mMapComponent;

	// Custom Map view
	private CustomMapView mGLMapView;

	// Menu
	private Menu mMenu;
	
	// resource type
	private int mType;
	
	// resource download info
	private MapDownloadInfo mMapDownloadInfo;

	// Handler
	private ActivityHandler mActivityHandler;
	
	// Internal forward
	private boolean mInternalForward;

	/**
	 * The id is tried in this order: the "id" extra, the last segment of the data URI, the
	 * "id.waypoint" extra, then "id.track". Whichever source first gives an id other than -1
	 * decides the lookup. If it yields no info, the screen logs and finishes, although the ad and
	 * action-bar setup at the end still run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup exception handler
		Thread.currentThread().setUncaughtExceptionHandler(
				new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

		// set layout
		setContentView(R.layout.activity_saved_resource_details);

		// set content view
		mContentView = (FrameLayout) findViewById(R.id.map_content);

		// Fullscreen loading indicator view
		mFullScreenView = findViewById(R.id.fullscreen_loading_indicator);

		// Handler
		mActivityHandler = new ActivityHandler();

		// id from saved map list
		mId = getIntent().getIntExtra("id", -1);

		// no id in extras, look in the intent data
		if (mId == -1) {
			// Only used when the "id" extra is missing. A path of two segments ending in "42"
			// gives id 42; a segment that is not numeric makes parseInt throw
			// NumberFormatException.
			Uri data = getIntent().getData();

			// take the id from the last path segment
			if (data != null && data.getPathSegments().size() > 1) {
				mId = Integer.parseInt(data.getLastPathSegment());
			}
		}

		// Download info object
		if (mId != -1) {
			// Once "id" or the URI gave an id, the waypoint and track extras are never tried, even
			// if this lookup returns null.
			mMapDownloadInfo = MapUtils.getMapDownloadInfo(mId, null, null);
		} else {
			
			// id from waypoint list
			mId = getIntent().getIntExtra("id.waypoint", -1);
			
			if (mId != -1) {
				// Waypoints use the same getMapDownloadInfo(id, null, null) lookup as saved maps.
				mMapDownloadInfo = MapUtils.getMapDownloadInfo(mId, null, null);
			} else {
				
				// id from track list
				mId = getIntent().getIntExtra("id.track", -1);

				// mProviderUtils is assigned only in this branch, so it is null for maps and
				// waypoints. Every later use of it is guarded by resource type 3.
				if (mId != -1) {

					// Provider utils
					mProviderUtils = ApplicationUtils.getGaiaApplication(SavedResourceDetailsActivity.this).
							getTrackingHelper().getProviderUtils();

					// track
					mTrack = mProviderUtils.getTrack(mId);
					if (mTrack != null) {
						// For a track the info is built from the Track object. The track-drawing
						// message is enabled only when the track exists.
						mMapDownloadInfo = MapUtils.getMapDownloadInfo(SavedResourceDetailsActivity.this, mTrack);
						mShowTrackLoading = true;
					}
				}
			}
		}

		// check if we have a valid resource
		if (mMapDownloadInfo != null) {
			
			// resource type
			mType = mMapDownloadInfo.mResourceType;

			// setup tab
			TabHost th = getTabHost();

			// map
			String tabName = getString(R.string.common_map);
			// The map tab shows mContentView, which setupMapView fills with a new map view on each
			// full resume.
			th.addTab(th.newTabSpec(tabName).setIndicator(buildIndicator(tabName)).setContent(R.id.map_content));

			// notes
			tabName = getString(R.string.common_notes);
			th.addTab(th.newTabSpec(tabName).setIndicator(buildIndicator(tabName)).setContent(R.id.notes_content));

			// title bar
			TitleBarView titleContainer = (TitleBarView) findViewById(R.id.title_container);

			// Home button click listener
			titleContainer.getButtonHome().setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// start the home activity
					Intent intent = new Intent(getBaseContext(), HomeActivity.class);
					// Starts the home screen and then finishes this one, so Back will not return
					// here.
					startActivity(intent);

					finish();
				}
			});

			// Map help button click listener
			titleContainer.getButtonHelp().setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
					startActivity(intent);
				}
			});

			// open in main map
			titleContainer.getButton1().setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Does the same as the "open in main map" menu item.
					openInMainMap();
				}
			});
			
			// display proper title for resource and icons
			TextView sizeView = (TextView) findViewById(R.id.size);
			// The title strings chosen below show that 1 is a saved map, 2 a waypoint and 3 a
			// track. openInMainMap and onCreateDialog follow the same numbering.
			switch (mMapDownloadInfo.mResourceType) {
			case 1:
				titleContainer.setTitle(R.string.title_saved_map);
				
				// Map source
				IMapSource mapSource = MapSourceFactory.getMapSource(getBaseContext(),
						mMapDownloadInfo.mSourceType);
				
				// display the size of the map
				long size = (long) mMapDownloadInfo.getTotalFileCount() * mapSource.getTileFileSize();
				// The size is the tile count times the source's per-tile file size. For example,
				// 200 tiles of 10000 bytes give 2,000,000 bytes, passed to getSizeInMb as 2000 KB.
				sizeView.setText(Html
						.fromHtml(String.format(getString(R.string.map_display_size),
								mMapDownloadInfo.getTotalFileCount(), UnitUtils.getSizeInMb((int) (size / 1000)))),
						TextView.BufferType.SPANNABLE);
				// Only saved maps schedule MESSAGE_SHOW_MAP, which fits the view to the downloaded
				// area.
				mShowMapLoading = true;
				break;
				
			case 2:
				titleContainer.setTitle(R.string.title_saved_waypoint);
				
				// Map source
				mapSource = MapSourceFactory.getMapSource(getBaseContext(),
						ApplicationGlobals.sPreferredMapSource);

				// display the distance to the waypoint
				sizeView.setText(getWaypointDistance());
				// A waypoint has no delayed drawing step because setupMapComponent already adds
				// its pin, so the loading indicator is hidden at once.
				mFullScreenView.setVisibility(View.GONE);
				break;
				
			case 3:
				titleContainer.setTitle(R.string.title_saved_track);
				
				// Map source
				mapSource = MapSourceFactory.getMapSource(getBaseContext(),
						ApplicationGlobals.sPreferredMapSource);

				// display the total distance of the track
				if (mTrack != null) {
					double dis = mTrack.getStatistics().getTotalDistance();
					// The distance is cast to int before formatting, so 1234.7 becomes 1234.
					sizeView.setText(UnitUtils.getDistanceString((int) dis) + " "
							+ UnitUtils.getUnitString((int) dis));
				}
				// For tracks the indicator stays up until MESSAGE_SHOW_TRACK has drawn the lines.
				break;

			default:
				break;
			}
			
			// title
			mTitleView = (TextView) findViewById(R.id.map_title);
			mTitleView.setText(mMapDownloadInfo.mTitle);
			
			// Created on
			TextView createdOnView = (TextView) findViewById(R.id.created_on);
			// The pattern has no year and uses a 12-hour clock, for example "03/07 02:05 PM".
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd hh:mm a");
			createdOnView.setText(
					Html.fromHtml(String.format(getString(R.string.map_display_created_on), formatter
							.format(new Date(mMapDownloadInfo.mCreatedTime)))),
					TextView.BufferType.SPANNABLE);
			
			// description
			mNotesField = (EditText) findViewById(R.id.notes);
			// The text is set before the watcher is attached, so loading the notes does not write
			// them straight back.
			mNotesField.setText(mMapDownloadInfo.mDescription);
			mNotesField.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Runs on every edit. Each keystroke causes a separate provider or database
				// update.
				public void afterTextChanged(Editable s) {
					EditText notesField = (EditText) findViewById(R.id.notes);
					String notes = notesField.getText().toString();
					// The loaded copy keeps in step, so the Rename dialog starts from these notes.
					mMapDownloadInfo.mDescription = notes;

					// if its track then set the description
					if (mMapDownloadInfo.mResourceType == 3) {
						Track track = mProviderUtils.getTrack(mId);
						if (track != null) {
							track.setDescription(notes);
							mProviderUtils.updateTrack(track);
						}
					} else {

						// save to db
						ContentValues values = new ContentValues();
						values.put("description", TextUtils.isEmpty(notes) ? "" : notes);
						// modified_time is refreshed on every change to the notes.
						values.put("modified_time", System.currentTimeMillis());
						getContentResolver().update(
								ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, mId), values, null,
								null);
					}
				}
			});
			
			// show stats and graph button
			if (mType == 3) {
				
				// stats button
				ImageButton button = (ImageButton) findViewById(R.id.btn_track_stats);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Marks the next pause and resume as internal, so the map view is not torn
						// down and rebuilt when the user comes back from StatsActivity.
						mInternalForward = true;
						// This intent carries no extras. The track id is written to shared
						// preferences below.
						Intent intent = new Intent(getBaseContext(), StatsActivity.class);
						startActivity(intent);
					}
				});
				
				// graph button
				button = (ImageButton) findViewById(R.id.btn_track_graph);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Set for the same reason as for the stats button, this time around
						// ChartActivity.
						mInternalForward = true;
						Intent intent = new Intent(getBaseContext(), ChartActivity.class);
						startActivity(intent);
					}
				});
				
				// Preference
				SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();

				// Save track id
				editor.putLong(getString(R.string.selected_track_key), mId);
				// The Stats and Chart intents carry no extras, so this stored selected-track id is
				// the only track reference this screen hands over.
				editor.commit();
			}
		} else {
			// The id logged here is the last one tried, which may be -1.
			Log.e("GaiaGPS", "Unable to load download info." + mId);
			finish();
		}
		
		// setup ad
		UIUtils.setupAdView(SavedResourceDetailsActivity.this);

		// setup action bar
		if (ApplicationGlobals.sHoneycombTablet) {
			// Only applies when the app has flagged a Honeycomb tablet.
			ActionBarHelper.setupStandardActionBar(SavedResourceDetailsActivity.this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Post on resume
		ApplicationUtils.postOnResume(SavedResourceDetailsActivity.this);
		
		// A true flag means onPause skipped teardown, so the existing map view is kept. Clearing
		// the flag makes the next resume rebuild as usual.
		if (!mInternalForward) {
			// Setup map component
			setupMapComponent();
	
			// Setup map view
			setupMapView();
	
			// show track loading
			if (mShowTrackLoading) {
				mFullScreenView.setVisibility(View.VISIBLE);
				// The draw is posted 2000 ms later, with the indicator shown in the meantime.
				// onPause removes pending messages, so a quick pause cancels it.
				mActivityHandler
						.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_TRACK), 2000);
			}
	
			// show map loading
			if (mShowMapLoading) {
				// Maps and tracks are exclusive, so at most one of these two messages is posted.
				mFullScreenView.setVisibility(View.VISIBLE);
				mActivityHandler
						.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_SHOW_MAP), 2000);
			}
		} else {
			mInternalForward = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clear the pending map and track display; a title edit already queued still runs.
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_SHOW_TRACK);
		mActivityHandler.removeMessages(ActivityHandler.MESSAGE_SHOW_MAP);
		
		// Tearing down in this order (detach, pause the component, clean the view, drop the
		// reference) lets setupMapView build a fresh view on the next resume.
		if (!mInternalForward) {
			// remove map view from parent
			mContentView.removeView(mGLMapView);
	
			// de-init map and clear resources
			mMapComponent.onPause();
			mGLMapView.clean();
			mGLMapView = null;
		}

		// Post on pause
		ApplicationUtils.postOnPause(SavedResourceDetailsActivity.this);
	}

	@Override
	protected void onDestroy() {
		Log.d("GaiaGPS", "SavedResourceDetailsActivity:onDestroy called..");
		
		// de-initialize network cache
		if (mMapComponent != null) {
			try {
				// Exceptions are swallowed so that super.onDestroy always runs.
				mMapComponent.deInitializeNetworkCache();
			} catch (Exception ex) {
				// ignore.
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;

		switch (id) {

		// Non-cancelable, so the screen stays blocked until DeleteMapTask dismisses it in
		// onPostExecute.
		case DIALOG_DELETE_IN_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(SavedResourceDetailsActivity.this);
			progressDialog.setMessage(getString(R.string.msg_deleting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		case DIALOG_CONFIRM_DELETE:
			
			// Only types 1 to 3 build a dialog; any other type leaves it null.
			switch (mMapDownloadInfo.mResourceType) {
			case 1:
				dialog = new AlertDialog.Builder(SavedResourceDetailsActivity.this)
						.setTitle(R.string.dialog_title_confirm_delete)
						.setMessage(R.string.msg_confirm_delete)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {													
								// removeDialog drops the cached dialog, so it is rebuilt the next
								// time it is shown.
								performDeleteAction(mMapIds);
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked cancel. Do nothing. */
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						}).create();
				break;
				
			case 2:
				dialog = new AlertDialog.Builder(SavedResourceDetailsActivity.this)
						.setTitle(R.string.dialog_title_confirm_delete_waypoint)
						.setMessage(R.string.msg_confirm_delete_waypoint)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {													
								performDeleteAction(mMapIds);
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked cancel. Do nothing. */
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						}).create();
				break;
				
			case 3:
				dialog = new AlertDialog.Builder(SavedResourceDetailsActivity.this)
						.setTitle(R.string.dialog_title_confirm_delete_track)
						.setMessage(R.string.msg_confirm_delete_track)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// The delete and finish happen only if the track still exists. The
								// dialog is removed in both cases.
								if (mProviderUtils.getTrack(mId) != null) {
									mProviderUtils.deleteTrack(mId);
									UIUtils.showDefaultToast(getBaseContext(), R.string.toast_track_delete_done, false);
									
									// finish the screen
									finish();
								}
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked cancel. Do nothing. */
								removeDialog(DIALOG_CONFIRM_DELETE);
							}
						}).create();
				break;
			}
			break;
			
		case DIALOG_EDIT_TITLE:
			LayoutInflater factory = ApplicationGlobals.sLayoutFactory;
			// The layout inflater comes from ApplicationGlobals. Both fields are prefilled from
			// the current info.
			final View dialogView = factory.inflate(R.layout.dialog_enter_title, null);
			final EditText titleField = (EditText) dialogView.findViewById(R.id.title);
			final EditText notesField = (EditText) dialogView.findViewById(R.id.notes);
			titleField.setText(mMapDownloadInfo.mTitle);
			notesField.setText(mMapDownloadInfo.mDescription);

			// show the current title as hint
			titleField.setHint(mMapDownloadInfo.mTitle);
			dialog = new AlertDialog.Builder(SavedResourceDetailsActivity.this)
					.setTitle(R.string.dialog_title_map_title)
					.setView(dialogView)
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							String name = titleField.getText().toString().trim();
							String desc = notesField.getText().toString().trim();
							boolean error = false;

							Bundle bundle = new Bundle();
							// A title that is blank after trimming keeps the current title. For
							// example, "  " trims to "" and the old title is stored. The notes are
							// saved trimmed.
							bundle.putString("title", TextUtils.isEmpty(name) ? mMapDownloadInfo.mTitle
									: name);
							bundle.putString("notes", desc);

							// check for duplicate name
							if (mType == 3) {
								// Tracks check for duplicates through the provider, excluding
								// their own id. Other types check through MapUtils against the
								// resolved title and resource type.
								if (mProviderUtils.isDuplicateTitle(getBaseContext(), name, mId)) {
									error = true;
								}
							} else {
								if (MapUtils.isDuplicateMapTitle(getBaseContext(),
										bundle.getString("title"), mId, mMapDownloadInfo.mResourceType)) {
									error = true;
								}
							}

							if (error) {
								// The edit dialog is not removed here, so when the error dialog's
								// OK calls showDialog again, the cached dialog returns with the
								// text the user typed.
								showDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
							} else {
								// update title
								Message msg = mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_EDIT_TITLE);
								msg.setData(bundle);
								// The update runs 100 ms later on the handler, after this dialog
								// has closed.
								mActivityHandler.sendMessageDelayed(msg, 100);

								removeDialog(DIALOG_EDIT_TITLE);
							}

						}
					})
					.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel. Do nothing. */
							removeDialog(DIALOG_EDIT_TITLE);
						}
					}).create();
			break;

		case DIALOG_DOWNLOAD_DUPLICATE_TITLE:
			dialog = new AlertDialog.Builder(SavedResourceDetailsActivity.this)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.error_download_duplicate_title)
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_DOWNLOAD_DUPLICATE_TITLE);
							showDialog(DIALOG_EDIT_TITLE);
						}
					}).create();
			break;

		case DIALOG_SDCARD_NOT_AVAILABLE:
			// The same id is passed to the helper together with the error title and message.
			dialog = UIUtils.buildDialogError(SavedResourceDetailsActivity.this, id, R.string.dialog_title_error,
					R.string.error_sd_not_available, -1);
			break;

		case DIALOG_PROGRESS:
			dialog = UIUtils.buildDialogProgress(SavedResourceDetailsActivity.this);
			break;

		case DIALOG_EXPORTING_TRACKS:
			dialog = UIUtils.buildDialogProgress(SavedResourceDetailsActivity.this, R.string.msg_tracks_exporting);
			break;

		default:
			break;
		}

		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is inflated only once. Since this runs every time the menu opens, later calls
		// just update visibility and icons.
		if (mMenu == null) {
			getMenuInflater().inflate(R.menu.saved_map_menu, menu);
			mMenu = menu;
		}
		
		// show option based on resource type
		boolean isResourceWaypoint = mMapDownloadInfo.mResourceType == 2;
		MenuItem item = mMenu.findItem(R.id.menu_waypoint_guidance);
		
		if (isResourceWaypoint) {
			item.setVisible(true);
			// The guidance icon shows whether a last known location exists at that moment.
			boolean isLocAvailable = ApplicationUtils.getLastKnownLocation(SavedResourceDetailsActivity.this) != null;
			
			// set proper icon
			if (isLocAvailable) {
				item.setIcon(R.drawable.ic_menu_mylocation_enabled);
			} else {
				item.setIcon(R.drawable.ic_menu_mylocation);
			}
		} else {
			item.setVisible(false);
		}
		
		// show option based on resource type
		item = mMenu.findItem(R.id.menu_export_track);
		// Exporting is offered only for tracks.
		item.setVisible(mMapDownloadInfo.mResourceType == 3);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_open_main_map:
				openInMainMap();
				break;
				
			case R.id.menu_waypoint_guidance:
				// Location is checked again at selection time, because it may have changed since
				// the menu was prepared.
				boolean isLocAvailable = ApplicationUtils.getLastKnownLocation(SavedResourceDetailsActivity.this) != null;
				
				if (isLocAvailable) {
					startWaypointGuidance();
				} else {
					// show waypoint wait msg
					UIUtils.showDefaultToast(getBaseContext(), R.string.toast_waypoint_wait, true, false);
				}
				break;
				
			case R.id.menu_rename:
				// mMapIds must be set before the dialog, since MESSAGE_EDIT_TITLE reads
				// mMapIds[0].
				mMapIds = new Integer[] { mId };
				showDialog(DIALOG_EDIT_TITLE);
				break;

			case R.id.menu_delete:
				mMapIds = new Integer[] { mId };
				showDialog(DIALOG_CONFIRM_DELETE);
				break;
				
			case R.id.menu_export_track:
				
				// exporting selected track
				new ExportAllTracks(SavedResourceDetailsActivity.this, mId, new ExportAllTracks.ExportProgressListener() {
					
					@Override
					public void onStart() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showDialog(DIALOG_EXPORTING_TRACKS);
								
							}
						});
					}
					
					@Override
					public void onEnd() {
						removeDialog(DIALOG_EXPORTING_TRACKS);
					}
					
					@Override
					public void onCancel() {
						removeDialog(DIALOG_EXPORTING_TRACKS);
					}
				});
				break;
				
			default:
				// Returning false lets other handlers process items this screen does not know.
				return false;
		}

		return true;
	}

	/**
	 * Sets up the map view.
	 */
	private void setupMapView() {

		mMapView = (ImageView) findViewById(R.id.image_map_overlay);
		// The new view wraps the shared map component and the overlay image view.
		mGLMapView = new CustomMapView(getBaseContext(), mMapComponent, mMapView);

		// disable clicks on map view
		mGLMapView.setClickable(false);
		// Clicks are off so the preview cannot be tapped, but the view stays enabled.
		mGLMapView.setEnabled(true);

		// create layout params for map view
		RelativeLayout.LayoutParams mapViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		// Index 0 places the map first among the content's children, so the other children draw on
		// top of it.
		mContentView.addView(mGLMapView, 0, mapViewLayoutParams);
	}

	/**
	 * Initializes the {@link #mMapComponent} and its layers.
	 */
	private void setupMapComponent() {

		// The component comes from the application and is fetched only once. Later resumes
		// reconfigure the same object.
		if (mMapComponent == null) {

			// Get the map component from the application
			mMapComponent = ApplicationUtils.getGaiaApplication(SavedResourceDetailsActivity.this)
					.getMapComponent();
		}

		// middle point and zoom
		WgsPoint middlePoint = new WgsPoint(mMapDownloadInfo.mLongitude, mMapDownloadInfo.mLatitude);

		switch (mMapDownloadInfo.mResourceType) {
			case 1:
			// Maps and tracks are shown with the map source they were saved with.
			case 3:
				// set map source
				mMapComponent.setMap(MapSourceFactory.getMapSource(getBaseContext(), mMapDownloadInfo.mSourceType));
				break;

			case 2:
				// set map source
				mMapComponent.setMap(MapSourceFactory.getPreferredMapSource(getBaseContext()));

				// place
				Place place = new Place(0, new PlaceLabel(mMapDownloadInfo.mTitle), new CustomPlaceIcon(
						UIUtils.getImage(R.drawable.blue_pin_down)), middlePoint);
				mMapComponent.addPlace(place);
				break;
		}

		// disk cache
		setupDiskCache();

		// The panning strategy, file system and a 10-pixel touch tolerance are set before mapping
		// starts.
		mMapComponent.setPanningStrategy(new EventDrivenPanning());
		mMapComponent.setFileSystem(new AndroidFileSystem());

		mMapComponent.setTouchClickTolerance(10); // 10 pixels
		// Start mapping
		try {
			// Calling this again on a component whose thread is already running throws
			// IllegalThreadStateException, which is only logged.
			mMapComponent.startMapping();
		} catch (IllegalThreadStateException e) {

			Log.e("GaiaGPS", "error starting mapping thread. it may be already running..");
		}

		// zoom
		int zoom = (mMapDownloadInfo.mStartZoom != mMapDownloadInfo.mEndZoom ? mMapDownloadInfo.mStartZoom + 1 : mMapDownloadInfo.mStartZoom);
		mMapComponent.setMiddlePoint(middlePoint, zoom);
	}

	/**
	 * Sets up disk cache, examines whether SD card can be used.
	 */
	private void setupDiskCache() {

		// The cache directory is created whenever an external storage path is returned, but it is
		// only used if the SD card is available.
		boolean sdcardAvail = ApplicationUtils.isSDCardAvailable();

		// Create the cache directory
		File cacheDir = null;
		File externalStoragePath = Environment.getExternalStorageDirectory();

		if (externalStoragePath != null) {
			// Create the cache directory
			cacheDir = new File(externalStoragePath, "GaiaGPS");
			cacheDir.mkdirs();

			cacheDir = new File(cacheDir, "Cache");
			cacheDir.mkdirs();
		}

		if (sdcardAvail) {
			// Setup disk cache for downloaded maps
			Cache savedMapCache = MapUtils.getSavedMapCache();
			
			// The file cache holds up to 1000 entries in the pro version and 50 otherwise.
			int capacity = ApplicationGlobals.sProVersion ? 1000 : 50;
			
			FastAndroidFileSystemCache fileSystemCache = new FastAndroidFileSystemCache(getBaseContext(),
					"network_cache", cacheDir, capacity, false);
			// Lookups go through the memory cache, then the file cache, then the saved-map cache.
			// The memory cache holds sMaxScreencache entries and that many times 128 KiB in bytes;
			// for example, 10 gives 1,310,720 bytes.
			CachingChain cachingChain = new CachingChain(new Cache[] {
					new MemoryCache(ApplicationGlobals.sMaxScreencache,
							ApplicationGlobals.sMaxScreencache * 128 * 1024), fileSystemCache, savedMapCache });
			mMapComponent.setNetworkCache(cachingChain);
		} else {
			// Without an SD card only the memory cache is used, and an error dialog is shown.
			CachingChain cachingChain = new CachingChain(new Cache[] { new MemoryCache(
					ApplicationGlobals.sMaxScreencache, ApplicationGlobals.sMaxScreencache * 128 * 1024) });
			mMapComponent.setNetworkCache(cachingChain);
			showDialog(DIALOG_SDCARD_NOT_AVAILABLE);
		}
	}

	/**
	 * Opens the saved map in main map activity for viewing saved maps & tracks.
	 */
	private void openInMainMap() {

		// The intent targets MapActivity explicitly, and CLEAR_TOP removes activities above an
		// existing MapActivity instance.
		Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(getBaseContext(), MapActivity.class);
		
		// The extra key for each type matches the key onCreate reads for that type.
		switch (mType) {
		case 1:
			// add map id
			intent.putExtra("id", mId);
			break;

		case 3:
			// add track id
			intent.putExtra("id.track", mId);
			break;
			
		case 2:
			// add waypoint id
			intent.putExtra("id.waypoint", mId);
			break;
		}
		
		// extras 
		intent.putExtra("waypoint_guidance", false);
		
		// Start Activity
		startActivity(intent);
	}
	
	/**
	 * Open the saved map in main map activity for waypoint guidance.
	 */
	private void startWaypointGuidance() {

		// Builds the same intent as openInMainMap, but with waypoint_guidance set to true.
		Intent intent = new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(getBaseContext(), MapActivity.class);
		
		switch (mType) {
		case 1:
			// add map id
			intent.putExtra("id", mId);
			break;

		case 3:
			// add track id
			intent.putExtra("id.track", mId);
			break;
			
		case 2:
			// add waypoint id
			intent.putExtra("id.waypoint", mId);
			break;
		}
		
		// extras 
		intent.putExtra("waypoint_guidance", true);
		
		// Start Activity
		startActivity(intent);
	}
	
	/**
	 * Finds the current waypoint distance from the point.
	 *
	 * @return the distance from current point to waypoint
	 */
	private Spanned getWaypointDistance() {
		Spanned spanned;
		// Without a last known location the text is empty.
		Location currentLoc = ApplicationUtils.getLastKnownLocation(SavedResourceDetailsActivity.this);
		if (currentLoc != null) {
			Location waypointLoc = new Location("network");
			waypointLoc.setLatitude(mMapDownloadInfo.mLatitude);
			waypointLoc.setLongitude(mMapDownloadInfo.mLongitude);
			// The float distance is truncated to whole meters, so 1520.6 becomes 1520.
			int distance = Math.abs((int) currentLoc.distanceTo(waypointLoc));
			
			spanned = Html.fromHtml(String.format(getString(R.string.waypoint_display_diff), 
					UnitUtils.getDistanceString(distance), UnitUtils.getUnitString(distance), 
					UnitUtils.getLocationString(waypointLoc, ApplicationGlobals.sPreferredCoordinateType)));
		} else {
			spanned = new SpannedString("");	// set empty distance
		}
		
		return spanned;
	}

	/**
	 * Performs the delete action on selected maps in background.
	 */
	private void performDeleteAction(Integer[] idsToDelete) {

		// The ids are deleted off the UI thread, and the screen finishes when the task is done.
		new DeleteMapTask().execute(idsToDelete);
	}

	@SuppressWarnings("deprecation")
	private View buildIndicator(String tabName) {
		// Passing the tab widget as parent with attach set to false gives correct layout params
		// without adding the view.
		final TextView view = (TextView) getLayoutInflater().inflate(R.layout.common_tab_indicator,
				getTabWidget(), false);
		view.setText(tabName);
		view.setTextColor(Color.BLACK);
		return view;
	}
	
	/**
	 * Sets up the saved track.
	 */
	private void setupSavedTrack() {

		// Track object
		Track track = mProviderUtils.getTrack(mId);
		// The track points are loaded into the track object before it is decimated and its
		// locations are read below.
		mProviderUtils.getTrackPoints(track, -1);

		// decimate
		MyTracksUtils.decimate(track, 2.0);

		// Basic map component
		BasicMapComponent mapComponent = mMapComponent;

		// Start and end location
		WgsPoint startWgsPoint = null;
		// startWgsPoint is the first kept point and lastWgsPoint the most recent one.
		WgsPoint lastWgsPoint = null;

		// go thru each location of the track
		ArrayList<Location> locations = track.getLocations();
		for (Location location : locations) {

			// Invalid locations, and points with a zero latitude or longitude, are skipped. Each
			// kept point is joined to the previous one by its own segment. For example, A, B,
			// (0,0), C gives the segments A-B and B-C.
			if (MyTracksUtils.isValidLocation(location)) {
				WgsPoint point = new WgsPoint(location.getLongitude(), location.getLatitude());

				// only add track which has valid points
				if (point.getLon() != 0 && point.getLat() != 0) {

					// add line if its valid
					if (lastWgsPoint != null) {
						Line lineComp = new Line(new WgsPoint[] { lastWgsPoint, point },
								ApplicationConstants.TRACK_SAVED_LINE_STYLE);
						mapComponent.addLine(lineComp);
					} else {
						startWgsPoint = point;
					}

					lastWgsPoint = point;
				}
			}
		}

		// add marker for start
		Place place = new Place(0, new PlaceLabel(getString(R.string.common_start) + " - " + track.getName()),
				new CustomPlaceIcon(UIUtils.getImage(R.drawable.green_dot), 16), startWgsPoint);
		// The start marker uses the first kept point and the end marker the last one, each
		// labelled with the track name.
		mapComponent.addPlace(place);

		// add marker for end
		place = new Place(0, new PlaceLabel(getString(R.string.common_end) + " - " + track.getName()),
				new CustomPlaceIcon(UIUtils.getImage(R.drawable.red_marker), 16), lastWgsPoint);
		mapComponent.addPlace(place);

		// zoom to have all the points
		MapUtils.zoomToIncludePoints(mapComponent, locations, true);
	}

	/**
	 * Handler class to perform delayed updates on the UI thread.
	 */
	private class ActivityHandler extends Handler {

		// Messages constants.
		private static final int MESSAGE_EDIT_TITLE = 0;
		/**
		 * These message ids are posted from the edit dialog and from onResume.
		 */
		private static final int MESSAGE_SHOW_TRACK = 1;
		private static final int MESSAGE_SHOW_MAP = 2;

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			switch (msg.what) {

			case MESSAGE_EDIT_TITLE:
				if (bundle != null) {

					// For maps and waypoints the row updated is mMapIds[0], which the rename menu
					// item set.
					int id = mMapIds[0];
					String name = bundle.getString("title");
					String desc = bundle.getString("notes");

					// if its a track
					if (mType == 3) {
						// Only the in-memory mTrack is changed and saved. If it is null, nothing
						// is stored.
						if (mTrack != null) {
							mTrack.setName(name);
							mTrack.setDescription(desc);

							mProviderUtils.updateTrack(mTrack);
						}
					} else {
						// save to db
						ContentValues values = new ContentValues();
						values.put("title", name);
						values.put("description", desc);
						values.put("modified_time", System.currentTimeMillis());
						getContentResolver().update(
								ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id), values, null,
								null);
					}
					
					mTitleView.setText(name);
					// Setting the notes field fires the TextWatcher, which saves the description
					// once more.
					mNotesField.setText(desc);

					// The info is reloaded so that later dialogs and redraws see the new title and
					// notes.
					if (mType != -1 && mType != 3) {
						mMapDownloadInfo = MapUtils.getMapDownloadInfo(mId, null, null);
					} else {
						mMapDownloadInfo = MapUtils.getMapDownloadInfo(SavedResourceDetailsActivity.this, mTrack);
					}
				}
				break;

			case MESSAGE_SHOW_TRACK:
				// Runs after the 2000 ms delay, then hides the loading indicator.
				setupSavedTrack();
				mFullScreenView.setVisibility(View.GONE);
				break;
				
			case MESSAGE_SHOW_MAP:
				// get the info which includes bounding box and zoom level
				int zoom = mMapDownloadInfo.mMapZoom;
				IMapSource mapSource = (IMapSource) mMapComponent.getMap();

				MapDownloadParamInfo paramInfo = mMapDownloadInfo.getParamInfo(zoom);
				if (paramInfo != null) {
					
					int tileSize = mapSource.getTileSize();
					
					// calculate bounding box
					int xMin = paramInfo.mStartX * tileSize;
					int yMin = paramInfo.mStartY * tileSize;

					int xMax = paramInfo.mEndX != paramInfo.mStartX ? (paramInfo.mEndX + 1) * tileSize
							: (paramInfo.mEndX + 1) * tileSize;
					int yMax = paramInfo.mEndY != paramInfo.mStartY ? (paramInfo.mEndY + 1) * tileSize
							: (paramInfo.mEndY + 1) * tileSize;

					// bottom left and  top right
					WgsPoint bottomLeft = mapSource.mapPosToWgs(new MapPos(xMin, yMax, zoom)).toWgsPoint();
					WgsPoint topRight = mapSource.mapPosToWgs(new MapPos(xMax, yMin, zoom)).toWgsPoint();


					// set the boundingbox to map component
					WgsBoundingBox boundingBox = new WgsBoundingBox(bottomLeft, topRight);
					mMapComponent.setBoundingBox(boundingBox);
				} else {
					mMapComponent.setZoom(zoom);
				}

				// middle point and zoom
				mMapComponent.setMiddlePoint(
						new WgsPoint(mMapDownloadInfo.mLongitude, mMapDownloadInfo.mLatitude), zoom);

				mFullScreenView.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * Class to execute the delete from db in background. To prevent app from blocking.
	 */
	public class DeleteMapTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * Sets the uncaught-exception handler on the thread that constructs the task.
		 */
		DeleteMapTask() {

			// Set uncaught exception handler
			Thread.currentThread().setUncaughtExceptionHandler(
					new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		}

		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts.
			showDialog(DIALOG_DELETE_IN_PROGRESS);
		}

		/**
		 * The system calls this to perform work in a worker thread and delivers it the parameters given to
		 * AsyncTask.execute()
		 */
		public Void doInBackground(Integer... idsToDelete) {

			// Deleting the saved maps
			for (int id : idsToDelete) {
				// Each id is deleted in turn, with true passed as the last argument.
				MapUtils.deleteSavedMap(SavedResourceDetailsActivity.this, id, true);
			}

			return null;
		}

		/**
		 * The system calls this to perform work in the UI thread and delivers the result from doInBackground
		 */
		public void onPostExecute(Void result) {
			// Dismisses the progress dialog, shows a toast and closes the screen, since its
			// resource no longer exists.
			dismissDialog(DIALOG_DELETE_IN_PROGRESS);
			
			//show toast
			UIUtils.showDefaultToast(getBaseContext(), R.string.toast_map_delete_done, false);
			
			// finish the screen
			finish();
		}
	}
}
