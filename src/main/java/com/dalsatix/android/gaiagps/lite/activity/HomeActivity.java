/*
 * Runs the home screen. It builds the button grid and title bar for the current orientation, sends
 * search, GPX-import and deep-link intents on to other screens, and keeps the track button and GPS
 * toggles in step with recording and location state. Much of the work is deferred through the
 * inner handler: a delayed check for pending map downloads, a crash-flag check that shows an error
 * dialog, a short-delay redirect for deep-link actions, and the shutdown sequence started by the
 * back key. On back, each task-runner worker thread is told to quit through reflection. The
 * handler then polls every 250 ms until no worker is alive or five seconds pass, and only then
 * stops the application object and finishes.
 */
package com.dalsatix.android.gaiagps.lite.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvinor.core.MappingCore;
import com.renvinor.task.TasksRunner;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.pref.MainPreferenceActivity;
import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.io.GpxImporter;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.util.ActionBarHelper;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.util.apachecommon.MethodUtils;
import com.dalsatix.android.gaiagps.lite.view.TitleBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

public class HomeActivity extends Activity {
	private static final int INTERSTITIAL_AD_REQUEST = 0;
	/**
	 * Dialog ids passed to showDialog and resolved by onCreateDialog; the numbers only need to be
	 * distinct from each other.
	 */
	private static final int DIALOG_ABOUT = 101;
	public static final int DIALOG_SEND_ERROR = 102;
	private static final int DIALOG_CLOSING_RESOURCES = 103;
	private static final int DIALOG_IMPORTING_TRACKS = 104;

	private TitleBarView mTitleBarView;
	private ProgressDialog mProgressDialog;
	private Button mBtnTracks;
	private ActivityHandler mActivityHandler = new ActivityHandler();
	private MenuItem m_gpsOn;
	private MenuItem m_gpsOff;
	/**
	 * Holds the menu inflated on the first onPrepareOptionsMenu call, so it is inflated only once
	 * and onResume can refresh it later.
	 */
	private Menu mMenu;
	private Vibrator mVibrator;

	/**
	 * Posted from the crash-check background thread through the handler, so showDialog runs on the
	 * handler's thread rather than the worker.
	 */
	final Runnable mShowErrorDialog = new Runnable() {
		public void run() {
			showDialog(DIALOG_SEND_ERROR);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing the window background leaves only the layout's own views to be drawn.
		getWindow().setBackgroundDrawable(null);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// setupContentView also wires the buttons and title bar; it must run before onResume,
		// which uses mBtnTracks.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupContentView(R.layout.activity_home);
		} else {
			setupContentView(R.layout.activity_home_landscape);
		}
		// The launching intent is handled the same way onNewIntent handles later ones.
		handleSearchQuery(getIntent());
		handleImport(getIntent());

		// Paired with the onStop calls in the handler's shutdown path.
		ApplicationUtils.getGaiaApplication(this).onStart();

		startDownloadService();
		Intent intent = getIntent();
		// Deep-link actions hide this window and redirect after 250 ms; the crash check only runs
		// on an ordinary launch.
		if (intent != null
				&& ("dalsatix.intent.action.MAP_DOWNLOAD_LIST"
						.equals(intent.getAction())
						|| "dalsatix.intent.action.MAP_DOWNLOAD_VIEW"
								.equals(intent.getAction()) || "dalsatix.intent.action.MAP_VIEW"
						.equals(intent.getAction()))) {
			setVisible(false);
			mActivityHandler.sendMessageDelayed(
					mActivityHandler
							.obtainMessage(ActivityHandler.MESSAGE_OPEN_OTHER_ACTIVITY),
					250);
		} else {
			checkForCrash();
		}
		// Init and load ad view
		UIUtils.setupAdView(this);
		
		if(ApplicationGlobals.sHoneycombTablet)
			ActionBarHelper.setupHomeActionBar(this);
	}

	private void migrateOldCache() {
		if (ApplicationUtils.isSDCardAvailable()) {
			File sd = Environment.getExternalStorageDirectory();
			if (sd != null) {
				File appDir = new File(sd, "GaiaGPS");
				if (appDir.exists() && appDir.isDirectory()) {
					File root = new File(appDir, "SavedMaps");
					if (root.exists() && root.isDirectory()) {
						File[] grFiles = root.listFiles();
						for (File grFile : grFiles) {
							if (grFile.exists() && grFile.isDirectory()) {
								File[] mapsFiles = root.listFiles();
								for (File mapFile : mapsFiles) {
									if (mapFile.exists() && mapFile.isDirectory()) {
										String source = mapFile.getAbsolutePath();
										String destination = "../";
										String[] cmd = { "cp", "-fr", source,destination};
										Runtime r = Runtime.getRuntime();
										try {
											r.exec(cmd);
										} catch (IOException ex) {
											ExceptionHandler.logException(ex);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The views are replaced on every setContentView, so listeners must be attached again each
	 * time. Each button vibrates for 30 ms before delegating.
	 */
	private void setupButtons() {
		Button btnMap = (Button) findViewById(R.id.home_btn_1);
		btnMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVibrator.vibrate(30);
				onBtnMapClick(v);
			}
		});
		
		// Only development builds get the long-press action on the map button.
		if(ApplicationGlobals.sDevVersion) {
			btnMap.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					mVibrator.vibrate(30);
					MapUtils.setupOldTracks(HomeActivity.this);
					return true;
				}
			});
		}
		
		Button btnFeedback = (Button) findViewById(R.id.home_btn_6);
		btnFeedback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVibrator.vibrate(30);
				sendFeedback();
			}
		});

		Button btnSaved = (Button) findViewById(R.id.home_btn_3);
		btnSaved.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVibrator.vibrate(30);
				onBtnSavedClick(v);
			}
		});

		Button btnSearch = (Button) findViewById(R.id.home_btn_4);
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVibrator.vibrate(30);
				onBtnSearchClick(v);
			}
		});

		Button btnSettings = (Button) findViewById(R.id.home_btn_5);
		btnSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVibrator.vibrate(30);
				onBtnSettingsClick(v);
			}
		});

		// Kept in a field because the service listener and onResume both change its label.
		mBtnTracks = (Button) findViewById(R.id.home_btn_2);
		mBtnTracks.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mVibrator.vibrate(30);
				onBtnTracksClick(v);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops every pending handler message, including the deferred redirect, download and crash
		// checks and any shutdown polling still queued.
		mActivityHandler.removeCallbacksAndMessages(null);
		removeDialog(DIALOG_CLOSING_RESOURCES);

		// Unregistering here balances the registration in onResume.
		ApplicationUtils.getGaiaApplication(this).getTrackingHelper()
				.unregisterConnectionListener(mServiceConnectionListener);
		ApplicationUtils.postOnPause(this);
	}

	private TrackingHelper.ServiceConnectionListener mServiceConnectionListener = new TrackingHelper.ServiceConnectionListener() {

		public void onServiceDisconnected() {
			// Not used here
		}

		// The label follows the service's recording state; if the remote call fails, the stack
		// trace is printed and the label keeps its previous text.
		public void onServiceConnected(ITrackRecordingService trs) {
			try {
				if (trs.isRecording()) {
					mBtnTracks.setText(R.string.menu_track_record_stop);
				} else {
					mBtnTracks.setText(R.string.menu_track_record_start);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationUtils.postOnResume(this);

		// Default label until the recording service reports its state
		mBtnTracks.setText(R.string.menu_track_record_start);

		// The listener's onServiceConnected replaces the default label set just above.
		ApplicationUtils.getGaiaApplication(this).getTrackingHelper()
				.registerConnectionListener(mServiceConnectionListener);

		// Tablets refresh the action bar menu, but only once it exists; phones refresh the title
		// bar GPS buttons instead.
		if(ApplicationGlobals.sHoneycombTablet) {
		if(mMenu != null)
			onPrepareOptionsMenu(mMenu);
		} else {
			checkGPSTitleBarButtons();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids fall through and return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = buildDialogAbout();
			break;
		case DIALOG_SEND_ERROR:
			dialog = buildDialogSendError();
			break;
		case DIALOG_CLOSING_RESOURCES:
			dialog = UIUtils.buildDialogProgress(this,
					R.string.msg_closing_resources);
			break;
		case DIALOG_IMPORTING_TRACKS:
			dialog = UIUtils.buildDialogProgress(this,
					R.string.msg_tracks_importing);
			break;

		}
		return dialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  // The rebuilt layout replaces mBtnTracks and the title bar, so the listener is detached and
	  // attached again, and the ad view is set up again.
	  if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		  setupContentView(R.layout.activity_home);
	  } else {
		  setupContentView(R.layout.activity_home_landscape);
	  }
	  ApplicationUtils.getGaiaApplication(this).getTrackingHelper().unregisterConnectionListener(mServiceConnectionListener);
	  ApplicationUtils.getGaiaApplication(this).getTrackingHelper().registerConnectionListener(mServiceConnectionListener);
	  UIUtils.setupAdView(this);		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflated only on the first call; later calls ignore the menu argument and reuse mMenu.
		if(mMenu == null) {
			getMenuInflater().inflate(R.menu.home_menu, menu);
			mMenu = menu;
		}
		
		if(ApplicationGlobals.sHoneycombTablet)
			prepareGpsMenuItem(mMenu);
		prepareBuyMenuItem(mMenu);
		return super.onPrepareOptionsMenu(mMenu);
	}
	
	private void prepareBuyMenuItem(Menu menu) {
		MenuItem buyMenu = menu.findItem(R.id.menu_buy);
		buyMenu.setVisible(!ApplicationGlobals.sProVersion
				&& !ApplicationGlobals.sBetaVersion);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com."+DefaultPreferences.getString(getBaseContext(), "pro_market_url")));
	    buyMenu.setIntent(intent);
	}

	/**
	 * Menu items are looked up once and cached. At most one is visible: gps_on while location
	 * runs, gps_off while the user has paused it, and neither when GPS is disabled.
	 */
	private void prepareGpsMenuItem(Menu menu) {
		if (m_gpsOn == null) {
			m_gpsOn = menu.findItem(R.id.menu_gps_on);
		}
		if (m_gpsOff == null) {
			m_gpsOff = menu.findItem(R.id.menu_gps_off);
		}
		m_gpsOn.setVisible(true);
		m_gpsOff.setVisible(true);
		if (!ApplicationUtils.isLocationPausedByUser(this)) {
			m_gpsOff.setVisible(false);
		} else {
			m_gpsOn.setVisible(false);
		}
		if (!ApplicationUtils.isGPSEnabled(getBaseContext())) {
			m_gpsOn.setVisible(false);
			m_gpsOff.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The two items act as one toggle: choosing the item shown while location runs stops the
		// location source and swaps which item is visible, and the reverse holds for the other
		// item.
		case R.id.menu_gps_on:
			ApplicationUtils.stopLocationSource(this);
			m_gpsOn.setVisible(false);
			m_gpsOff.setVisible(true);
			break;
		case R.id.menu_gps_off:
			ApplicationUtils.startLocationSource(this);
			m_gpsOff.setVisible(false);
			m_gpsOn.setVisible(true);
			break;
		case R.id.menu_feedback:
			sendFeedback();
			break;
		case R.id.menu_help:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
			startActivity(intent);
			break;
		case R.id.menu_about:
			showDialog(DIALOG_ABOUT);
			break;

		default:
			// Returning false leaves unhandled items to other handlers.
			return false;
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first, because the handler's redirect reads getIntent() when it
		// fires 250 ms later.
		setIntent(intent);
		handleSearchQuery(intent);
		handleImport(intent);
		if (intent != null
				&& ("dalsatix.intent.action.MAP_DOWNLOAD_LIST"
						.equals(intent.getAction())
						|| "dalsatix.intent.action.MAP_DOWNLOAD_VIEW"
								.equals(intent.getAction()) || "dalsatix.intent.action.MAP_VIEW"
						.equals(intent.getAction()))) {
			setVisible(false);
			mActivityHandler.sendMessageDelayed(
					mActivityHandler
							.obtainMessage(ActivityHandler.MESSAGE_OPEN_OTHER_ACTIVITY),
					250);
		}
	}

	private void sendFeedback() {
		// Opens a mail composer with the developer addresses and an app-name-prefixed subject, and
		// leaves the body empty.
		ApplicationUtils.sendMail(this,
				getString(R.string.dialog_title_send_feedback),
				ApplicationGlobals.sDevEmailIds, getString(R.string.app_name)
						+ ": " + getString(R.string.mail_feedback_subject), "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back starts the shutdown sequence in closeMap; the activity finishes later, from the
		// handler, once workers stop or time out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				closeMap();
				result = false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void onBtnMapClick(View view) {
		startActivity(new Intent(getBaseContext(), MapActivity.class));
	}

	public void onBtnPOIsClick(View view) {
	}

	/**
	 * MapActivity receives the action; it is STOP_TRACKING while recording and START_TRACKING
	 * otherwise.
	 */
	public void onBtnTracksClick(View view) {
		boolean isRecording = ApplicationUtils.getGaiaApplication(this)
				.getTrackingHelper().isRecording();
		final Intent intent = new Intent(getBaseContext(), MapActivity.class);
		if (isRecording) {
			intent.setAction("dalsatix.intent.action.STOP_TRACKING");
		} else {
			intent.setAction("dalsatix.intent.action.START_TRACKING");

		}
		startActivity(intent);
	}

	public void onBtnSearchClick(View view) {
		Intent intent = new Intent(getBaseContext(), MapActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);

		// Opens the platform search UI; an ACTION_SEARCH intent delivered here is forwarded by
		// handleSearchQuery.
		onSearchRequested();
	}

	public void onBtnSavedClick(View view) {
		startActivity(new Intent(getBaseContext(), SavedResourceTabActivity.class));
	}

	public void onBtnSettingsClick(View view) {
		startActivity(new Intent(getBaseContext(), MainPreferenceActivity.class));
	}

	/**
	 * Reads the task runner's private "workers" list by reflection and calls a no-argument quit on
	 * each thread. It then queues the graceful-finish message. Any failure, such as the field or
	 * method not existing, is rethrown unchecked.
	 */
	private void closeMap() {
		try {
			TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
			if (mWorkersField == null) {
				mWorkersField = tasksRunner.getClass().getDeclaredField(
						"workers");
				mWorkersField.setAccessible(true);
			}
			@SuppressWarnings("unchecked")
			List<Thread> workers = (List<Thread>) mWorkersField
					.get(tasksRunner);
			for (Thread worker : workers) {
				MethodUtils.invokeExactMethod(worker, "quit", null);
			}
			mActivityHandler
					.sendMessage(mActivityHandler
							.obtainMessage(ActivityHandler.MESSAGE_DO_GRACEFUL_FINISH));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Static, so the reflective lookup is done once per process and shared by closeMap and the
	 * handler.
	 */
	private static Field mWorkersField;

	private void handleSearchQuery(Intent queryIntent) {
		// Unlike handleImport, this assumes a non-null intent.
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			// The same intent object, with its query extras, is retargeted to MapActivity.
			queryIntent.setClass(getBaseContext(), MapActivity.class);
			startActivity(queryIntent);
		}
	}

	void handleImport(Intent queryIntent) {
		if (queryIntent != null) {
			Uri uri = queryIntent.getData();
			// Any intent carrying a data URI counts as an import candidate; importTrackFile
			// filters by extension.
			if (uri != null) {
				String filePath = uri.getEncodedPath();
				importTrackFile(filePath);
			}
		}
	}

	private void importTrackFile(final String filePath) {
		// The check is case-sensitive and looks anywhere in the path: "/sdcard/a.gpx" passes,
		// "/sdcard/A.GPX" does not.
		if (!TextUtils.isEmpty(filePath) && filePath.indexOf(".gpx") != -1) {
			try {
				// The progress dialog is shown on the UI thread before the import moves to a
				// background thread.
				showDialog(DIALOG_IMPORTING_TRACKS);
				final MyTracksProviderUtils providerUtils = ApplicationUtils
						.getGaiaApplication(HomeActivity.this)
						.getTrackingHelper().getProviderUtils();
				new Thread(new Runnable() {
					@Override
					public void run() {
						FileInputStream fis = null;
						try {
							// The URI path is still encoded, so it is decoded first; for example,
							// "%20" becomes a space.
							fis = new FileInputStream(new File(
									Uri.decode(filePath)));
							GpxImporter.importGPXFile(fis, providerUtils);
							runOnUiThread(new Runnable() {
								public void run() {
									UIUtils.showDefaultToast(getBaseContext(),
											R.string.toast_tracks_imported,
											false);
									Intent intent = new Intent(
											getBaseContext(),
											SavedResourceTabActivity.class);
									// Index 2 selects a tab in SavedResourceTabActivity.
									intent.putExtra("index", 2);
									startActivity(intent);
								}
							});

						} catch (final Exception ex) {
							runOnUiThread(new Runnable() {
								public void run() {
									UIUtils.showDefaultToast(getBaseContext(),
											R.string.error_tracks_import_failed,
											false);
								}
							});
							Log.e("GaiaGPS", "error importing gpx file..", ex);
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (Exception ex) {
								}
							}
						}

						// Runs after both success and failure. It swaps in an empty intent so the
						// imported URI is no longer the current intent, then removes the progress
						// dialog.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setIntent(new Intent());
								removeDialog(DIALOG_IMPORTING_TRACKS);
							}
						});

					}
				}).start();
			} catch (Exception ex) {
				UIUtils.showDefaultToast(getBaseContext(),
						R.string.error_tracks_import_failed, false);
				Log.e("GaiaGPS", "error importing gpx file..", ex);
				removeDialog(DIALOG_IMPORTING_TRACKS);
			}

		}
	}

	/**
	 * Called from onCreate and onConfigurationChanged. Each call replaces every view, so the title
	 * bar and home buttons are wired again.
	 */
	private void setupContentView(int layoutId) {
		setContentView(layoutId);

		mTitleBarView = (TitleBarView) findViewById(R.id.title_container);
		mTitleBarView.getButtonHelp().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
				startActivity(intent);
			}
		});

		// Button2 is shown while location runs; pressing it stops location and shows button3 in
		// its place, and button3 does the reverse.
		mTitleBarView.getButton2().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ApplicationUtils.stopLocationSource(HomeActivity.this);
				mTitleBarView.getButton2().setVisibility(View.GONE);
				mTitleBarView.getButton3().setVisibility(View.VISIBLE);

			}
		});

		mTitleBarView.getButton3().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ApplicationUtils.startLocationSource(HomeActivity.this);
				mTitleBarView.getButton3().setVisibility(View.GONE);
				mTitleBarView.getButton2().setVisibility(View.VISIBLE);

			}
		});

		checkGPSTitleBarButtons();

		setupButtons();

	}

	/**
	 * Uses the same rule as prepareGpsMenuItem: exactly one button while GPS is enabled on a
	 * phone, otherwise none.
	 */
	private void checkGPSTitleBarButtons() {
		mTitleBarView.getButton2().setVisibility(View.VISIBLE);
		mTitleBarView.getButton3().setVisibility(View.VISIBLE);
		if (!ApplicationUtils.isLocationPausedByUser(this)) {
			mTitleBarView.getButton3().setVisibility(View.GONE);
		} else {
			mTitleBarView.getButton2().setVisibility(View.GONE);
		}
		// A tablet manages the GPS from the action bar's menu instead.
		if (!ApplicationUtils.isGPSEnabled(getBaseContext()) || ApplicationGlobals.sHoneycombTablet) {
			mTitleBarView.getButton3().setVisibility(View.GONE);
			mTitleBarView.getButton2().setVisibility(View.GONE);
		}
	}

	private void startDownloadService() {
		// The 1000 ms delay runs the download check after the screen has come up; onPause cancels
		// it if it has not fired.
		mActivityHandler.sendMessageDelayed(
				mActivityHandler
						.obtainMessage(ActivityHandler.MESSAGE_START_DOWNLOAD_SERVICE),
				1000);
	}

	private void checkForCrash() {
		mActivityHandler.sendMessageDelayed(
				mActivityHandler
						.obtainMessage(ActivityHandler.MESSAGE_CHECK_FOR_CRASH),
				1000);
	}

	// Dialog Builder

	private Dialog buildDialogAbout() {
		// The about text comes from ApplicationUtils.getAboutText and is placed in a scrollable
		// layout.
		ScrollView layout = (ScrollView) LayoutInflater.from(getBaseContext())
				.inflate(R.layout.dialog_about, null);
		TextView txtMsg = (TextView) layout.findViewById(R.id.message);
		txtMsg.setText(ApplicationUtils.getAboutText(getBaseContext()));
		String title = getString(R.string.dialog_title_about) + " "
				+ getString(R.string.app_name);
		return new AlertDialog.Builder(this)
				.setView(layout)
				.setIcon(R.drawable.icon)
				.setTitle(title)
				.setPositiveButton(R.string.common_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
	}

	private Dialog buildDialogSendError() {
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_menu_generic)
				.setTitle(R.string.dialog_title_send_error)
				.setMessage(R.string.error_unexpected)
				.setPositiveButton(R.string.common_send,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Sending collects the log through ExceptionHandler before the
								// dialog closes.
								ExceptionHandler.collectAndSendLog(HomeActivity.this);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.common_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
	}

	/**
	 * Created in a field initializer on the main thread, so its messages run on the main looper
	 * and may touch views and dialogs.
	 */
	private class ActivityHandler extends Handler {
		/**
		 * Message codes; the last three form the shutdown sequence started from closeMap.
		 */
		private static final int MESSAGE_START_DOWNLOAD_SERVICE = 1;
		private static final int MESSAGE_CHECK_FOR_CRASH = 2;
		private static final int MESSAGE_DO_GRACEFUL_FINISH = 3;
		private static final int MESSAGE_TIMEOUT_CLOSING_RESOURCES = 4;
		private static final int MESSAGE_FREE_MAP_COMPONENT_MEMORY = 5;
		private static final int MESSAGE_OPEN_OTHER_ACTIVITY = 6;

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MESSAGE_OPEN_OTHER_ACTIVITY:
					// The target screen depends on the current intent's action. The download list
					// and view screens also get its data URI, while MAP_VIEW does not.
					// setVisible(true) undoes the hiding done when the message was queued.
					Intent intent = getIntent();
					if (intent.getAction().equals(
							"dalsatix.intent.action.MAP_DOWNLOAD_LIST")) {
						intent = new Intent(getBaseContext(),
								SavedResourceTabActivity.class);
						intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_LIST");
						intent.setData(getIntent().getData());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						setVisible(true);
					} else if (intent.getAction().equals(
							"dalsatix.intent.action.MAP_DOWNLOAD_VIEW")) {
						intent = new Intent(getBaseContext(),
								SavedResourceDetailsActivity.class);
						intent.setAction("dalsatix.intent.action.MAP_DOWNLOAD_VIEW");
						intent.setData(getIntent().getData());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						setVisible(true);
					} else if (intent.getAction().equals(
							"dalsatix.intent.action.MAP_VIEW")) {
						intent = new Intent(getBaseContext(), MapActivity.class);						
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						setVisible(true);
					}
					break;
				case MESSAGE_START_DOWNLOAD_SERVICE:
					new Thread() {
						public void run() {
							// The database count runs off the main thread. It counts downloads
							// whose status is running, pending or network error, and the service
							// starts only when at least one is found.
							int count = MapUtils
									.getMapDownloadInfoCount(
											"status IN (?,?,?) ",
											new String[] {
													Integer.toString(MapDownloadConstants.STATUS_RUNNING),
													Integer.toString(MapDownloadConstants.STATUS_PENDING),
													Integer.toString(MapDownloadConstants.STATUS_NETWORK_ERROR) },
											true);
							if (count > 0) {
								startService(new Intent(getBaseContext(),
										MapDownloadService.class));
							}
						}
					}.start();
					break;
				case MESSAGE_CHECK_FOR_CRASH:
					new Thread() {
						public void run() {
							// The flag is cleared and committed before the dialog is posted, so
							// each recorded crash produces only one prompt.
							boolean crash = ApplicationGlobals.sSharedPreferences
									.getBoolean(
											"global.crash.indicator",
											false);
							if (crash) {
								SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences
										.edit();
								editor.putBoolean(
										"global.crash.indicator",
										false);
								editor.commit();
								post(mShowErrorDialog);
							}
						}
					}.start();
					break;
				case MESSAGE_DO_GRACEFUL_FINISH:
					try {
						TasksRunner tasksRunner = MappingCore.getInstance()
								.getTasksRunner();
						if (mWorkersField == null) {
							mWorkersField = tasksRunner.getClass()
									.getDeclaredField("workers");
							mWorkersField.setAccessible(true);
						}
						@SuppressWarnings("unchecked")
						List<Thread> workers = (List<Thread>) mWorkersField
								.get(tasksRunner);
						// The closing dialog is requested on every polling pass.
						showDialog(DIALOG_CLOSING_RESOURCES);
						boolean alive = false;
						for (Thread worker : workers) {
							if (worker.isAlive()) {
								alive = true;
								break;
							}
						}
						// While any worker is alive, this message re-queues itself every 250 ms,
						// and a single 5000 ms timeout is armed; the hasMessages check stops extra
						// timeouts from stacking. Example: if workers stop after 600 ms, the
						// passes at 0, 250 and 500 ms see one alive and the pass at 750 ms sees
						// none.
						if (alive) {
							Log.d("GaiaGPS",
									"Worker thread still active.. lets wait it to finish.");
							sendMessageDelayed(
									obtainMessage(MESSAGE_DO_GRACEFUL_FINISH),
									250);
							if (!hasMessages(MESSAGE_TIMEOUT_CLOSING_RESOURCES)) {
								sendMessageDelayed(
										obtainMessage(MESSAGE_TIMEOUT_CLOSING_RESOURCES),
										5000);
							}
						} else {
							Log.d("GaiaGPS", "Worker thread not active..");
							sendMessageDelayed(
									obtainMessage(MESSAGE_FREE_MAP_COMPONENT_MEMORY),
									250);
						}
					} catch (Exception ex) {
						// If reflection fails, the application object is stopped and the activity
						// finishes at once.
						Log.e("GaiaGPS", ex.getMessage(), ex);
						ApplicationUtils.getGaiaApplication(HomeActivity.this)
								.onStop();
						HomeActivity.this.finish();
					}
					break;
				case MESSAGE_TIMEOUT_CLOSING_RESOURCES: {
					// This is the common exit for timeout, normal completion and nothing else:
					// polling stops, the dialog goes, the application object stops and the
					// activity finishes.
					removeMessages(MESSAGE_DO_GRACEFUL_FINISH);
					removeDialog(DIALOG_CLOSING_RESOURCES);
					ApplicationUtils.getGaiaApplication(HomeActivity.this)
							.onStop();
					HomeActivity.this.finish();
				}
					break;
				case MESSAGE_FREE_MAP_COMPONENT_MEMORY: {
					// Any armed 5000 ms timeout is replaced by an immediate one, so the exit path
					// runs once and runs now.
					removeMessages(MESSAGE_TIMEOUT_CLOSING_RESOURCES);
					sendMessage(obtainMessage(MESSAGE_TIMEOUT_CLOSING_RESOURCES));
				}
					break;
				}
			} catch (Exception ex) {
				// Any failure in a message is rethrown unchecked on the main thread.
				throw new RuntimeException(ex);
			}
		}
	}
}
