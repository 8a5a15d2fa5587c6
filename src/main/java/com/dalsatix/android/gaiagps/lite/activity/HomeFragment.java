/*
 * Home screen fragment that sends the user to the map, saved items, search, settings and track
 * recording, and reacts to the intent it was started or re-delivered with. Search intents are
 * forwarded to the map screen, and a data path containing ".gpx" starts a background track import.
 * Deferred work runs through one Handler: starting the download service, checking a stored crash
 * flag, and opening another screen for the three map-related actions. The tracks button label
 * follows the recording service through a listener that onResume registers and onPause removes.
 * Back stops the map worker threads by reflection, then polls them with handler messages until
 * they end or a five-second timeout finishes the activity.
 */
package com.dalsatix.android.gaiagps.lite.activity;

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
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvinor.core.MappingCore;
import com.renvinor.task.TasksRunner;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.fragment.AbstractFragment;
import com.dalsatix.android.gaiagps.lite.maps.MapActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceDetailsActivity;
import com.dalsatix.android.gaiagps.lite.maps.SavedResourceTabActivity;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadService;
import com.dalsatix.android.gaiagps.lite.maps.tracks.TrackingHelper;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.pref.MainPreferenceActivity;
import com.dalsatix.android.gaiagps.lite.pref.util.DefaultPreferences;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.io.GpxImporter;
import com.dalsatix.android.gaiagps.lite.tracks.services.ITrackRecordingService;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.util.apachecommon.MethodUtils;
import com.dalsatix.android.gaiagps.lite.view.TitleBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;

public class HomeFragment extends AbstractFragment {

    private static final int INTERSTITIAL_AD_REQUEST = 0;
    
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog maps each one to the dialog
     * it builds.
     */
    private static final int DIALOG_ABOUT = 101;
    public static final int DIALOG_SEND_ERROR = 102;
    private static final int DIALOG_CLOSING_RESOURCES = 103;
    private static final int DIALOG_IMPORTING_TRACKS = 104;

    /**
     * Reflective handle to the task runner's private "workers" list. It is static, so it is looked
     * up once per process, and closeMap and MESSAGE_DO_GRACEFUL_FINISH share it. Both fill it
     * lazily the first time either runs.
     */
    private static Field mWorkersField;

    private Vibrator mVibrator;
    private Button mBtnTracks;
    private ProgressDialog mProgressDialog;

    /**
     * One handler carries all deferred work in this fragment. onPause clears every pending message
     * it holds, and nothing re-posts them on resume.
     */
    private ActivityHandler mActivityHandler = new ActivityHandler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getWindow().setBackgroundDrawable(null);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        setupContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? R.layout.activity_home : R.layout.activity_home_landscape);

        // Both handlers inspect the launch intent. A search action is forwarded to MapActivity,
        // and a data path containing ".gpx" starts an import. An intent matching neither is
        // ignored by both.
        handleSearchQuery(getIntent());
        handleImport(getIntent());

        ApplicationUtils.getGaiaApplication(this).onStart();
        // The download service is not started here directly; a handler message starts it one
        // second later.
        startDownloadService();

        // another activity will be opened for these actions, so hide this one
        Intent intent = getIntent();
        // For these three actions the fragment hides itself, and 250 ms later
        // MESSAGE_OPEN_OTHER_ACTIVITY starts the target screen and makes it visible again. The
        // crash check only runs in the else branch, so the send-error dialog is offered only on an
        // ordinary launch.
        if (intent != null && ("dalsatix.intent.action.MAP_DOWNLOAD_LIST".equals(intent.getAction()) ||
                "dalsatix.intent.action.MAP_DOWNLOAD_VIEW".equals(intent.getAction()) ||
                "dalsatix.intent.action.MAP_VIEW".equals(intent.getAction())) ) {

            this.setVisible(false);

            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_OPEN_OTHER_ACTIVITY), 250);
        }
        else {
            checkForCrash();
        }

        UIUtils.setupAdView(this);
    }

    /**
     * Wires the six home buttons, each giving a 30 ms vibration before it delegates. home_btn_6,
     * held in btnFeedback, calls sendFeedback rather than onBtnPOIsClick. Called only from
     * setupContentView.
     */
    private void setupButtons() {

        Button btnMap = (Button) findViewById(R.id.home_btn_1);
        btnMap.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mVibrator.vibrate(30);
                onBtnMapClick(v);
            }
        });

        Button btnFeedback = (Button) findViewById(R.id.home_btn_6);
        btnFeedback.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mVibrator.vibrate(30);
                sendFeedback();
            }
        });

        Button btnSaved = (Button) findViewById(R.id.home_btn_3);
        btnSaved.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mVibrator.vibrate(30);
                onBtnSavedClick(v);
            }
        });

        Button btnSearch = (Button) findViewById(R.id.home_btn_4);
        btnSearch.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mVibrator.vibrate(30);
                onBtnSearchClick(v);
            }
        });

        Button btnSettings = (Button) findViewById(R.id.home_btn_5);
        btnSettings.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mVibrator.vibrate(30);
                onBtnSettingsClick(v);
            }
        });

        // Kept as a field because onResume and the service listener both rewrite its label after
        // setup.
        mBtnTracks = (Button) findViewById(R.id.home_btn_2);
        mBtnTracks.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                mVibrator.vibrate(30);
                onBtnTracksClick(v);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every pending message cancels the deferred download-service start, the crash
        // check, the screen opening and any graceful-finish polling while the fragment is paused.
        mActivityHandler.removeCallbacksAndMessages(null);
        removeDialog( DIALOG_CLOSING_RESOURCES );
        // Paired with the registration in onResume, so the listener is never registered twice
        // across pause and resume.
        ApplicationUtils.getGaiaApplication(this).getTrackingHelper().unregisterConnectionListener(mServiceConnectionListener);
        ApplicationUtils.postOnPause( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationUtils.postOnResume( this );
        // The label is reset to "start" until the service connects and the listener sets the real
        // recording state.
        mBtnTracks.setText(R.string.menu_track_record_start);
        ApplicationUtils.getGaiaApplication(this).getTrackingHelper().registerConnectionListener(mServiceConnectionListener);
    }

    /**
     * Updates the tracks button according to the tracking service's recording state.
     */
    private TrackingHelper.ServiceConnectionListener mServiceConnectionListener = new TrackingHelper.ServiceConnectionListener() {
        @Override
        public void onServiceConnected(ITrackRecordingService service) {
            try {
                // isRecording is a call into the service. If it throws RemoteException, the label
                // keeps whatever onResume set.
                if (service.isRecording() ) {
                    mBtnTracks.setText(R.string.menu_track_record_stop);
                }
                else {
                    mBtnTracks.setText(R.string.menu_track_record_start);
                }
            } catch (RemoteException e) {
                 e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * Returns null for any id not listed here.
     */
    public Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case DIALOG_ABOUT:
                d = buildDialogAbout();
                break;
            case DIALOG_SEND_ERROR:
                d = buildDialogSendError();
                break;
            case DIALOG_CLOSING_RESOURCES:
                d = UIUtils.buildDialogProgress(getActivity(), R.string.msg_closing_resources );
                break;
            case DIALOG_IMPORTING_TRACKS:
                d = UIUtils.buildDialogProgress(getActivity(), R.string.msg_tracks_importing );
                break;
        }
        return d;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // re-register the listener after the configuration change
        ApplicationUtils.getGaiaApplication(this).getTrackingHelper().unregisterConnectionListener(mServiceConnectionListener);
        ApplicationUtils.getGaiaApplication(this).getTrackingHelper().registerConnectionListener(mServiceConnectionListener);

        // The ad view is rebuilt for the new configuration.
        UIUtils.setupAdView(this);
    }

    /**
     * mMenu being non-null stops onPrepareOptionsMenu from inflating home_menu into the same menu
     * again on later calls. m_gpsOn and m_gpsOff are filled only when prepareGpsMenuItem runs on
     * Honeycomb tablets, and onOptionsItemSelected toggles them.
     */
    private Menu mMenu;
    private MenuItem m_gpsOn;
    private MenuItem m_gpsOff;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mMenu == null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.home_menu, menu);
            mMenu = menu;

            if (ApplicationGlobals.sHoneycombTablet) {
                prepareGpsMenuItem(menu);
            }
        }

        // Unlike the one-time inflation above, the buy item is refreshed on every prepare.
        prepareBuyMenuItem(menu);

        super.onPrepareOptionsMenu(menu);
    }

    private void prepareBuyMenuItem(Menu menu) {
        MenuItem buyMenu = menu.findItem(R.id.menu_buy);
        // The buy item is hidden in pro and beta builds and shown otherwise.
        buyMenu.setVisible( !ApplicationGlobals.sProVersion && !ApplicationGlobals.sBetaVersion );

        // Construct intent based on the pro_market_url property
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pname:com." + DefaultPreferences.getString(getBaseContext(),
                        "pro_market_url")));

        // The attached intent is what opens the market search. onOptionsItemSelected has no case
        // for menu_buy and returns false for it.
        buyMenu.setIntent(intent);
    }


    /**
     * Shows exactly one of the two GPS items: the "off" item when the user has paused location,
     * and the "on" item otherwise. Both are hidden when GPS is disabled, whatever the pause state.
     */
    private void prepareGpsMenuItem(Menu menu) {

        m_gpsOn = menu.findItem(R.id.menu_gps_on);
        m_gpsOff = menu.findItem(R.id.menu_gps_off);

        if ( !ApplicationUtils.isLocationPausedByUser(this)) {
            m_gpsOff.setVisible(false);
        }
        else {
            m_gpsOn.setVisible(false);
        }

        if ( !ApplicationUtils.isGPSEnabled(getBaseContext())) {
            m_gpsOn.setVisible(false);
            m_gpsOff.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Selecting the visible item flips the state. "On" stops the location source and shows
            // "off"; the next case does the reverse.
            case R.id.menu_gps_on:
                ApplicationUtils.stopLocationSource(this);
                m_gpsOn.setVisible(false);
                m_gpsOff.setVisible(true);
                return true;
            case R.id.menu_gps_off:
                ApplicationUtils.startLocationSource(this);
                m_gpsOff.setVisible(false);
                m_gpsOn.setVisible(true);
                return true;
            case R.id.menu_feedback:
                sendFeedback();
                return true;
            case R.id.menu_help:
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
                startActivity(intent);
                return true;
            case R.id.menu_about:
                showDialog(DIALOG_ABOUT);
                return true;

        }
        // Items not handled here return false, including the buy item that carries its own intent.
        return false;
    }

    /**
     * Applies the same routing as onActivityCreated to a re-delivered intent. It skips the crash
     * check and the download-service start.
     */
    public void onNewIntent(Intent intent) {
        handleSearchQuery(intent);
        handleImport(intent);

        if (intent != null && ("dalsatix.intent.action.MAP_DOWNLOAD_LIST".equals(intent.getAction()) ||
                "dalsatix.intent.action.MAP_DOWNLOAD_VIEW".equals(intent.getAction()) ||
                "dalsatix.intent.action.MAP_VIEW".equals(intent.getAction())) ) {

            this.setVisible(false);

            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_OPEN_OTHER_ACTIVITY), 250);
        }
    }

    private void sendFeedback() {
        ApplicationUtils.sendMail(getActivity(),
                getString(R.string.dialog_title_send_feedback),
                ApplicationGlobals.sDevEmailIds,
                getString(R.string.app_name) + ": " + getString(R.string.mail_feedback_subject),
                "");
    }

    /**
     * Back closes the map; any exception from closeMap is rethrown unchecked. Other key codes do
     * nothing here.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                try {
                    closeMap();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                break;
            }
        }
    }

    public void onBtnMapClick(View view) {
        startActivity(new Intent(getBaseContext(), MapActivity.class));
    }

    public void onBtnPOIsClick(View view) {
    }

    /**
     * Reads the recording state at click time and sends MapActivity a STOP_TRACKING or
     * START_TRACKING action. The map screen carries out the change.
     */
    public void onBtnTracksClick(View view) {
        boolean isRecording = ApplicationUtils.getGaiaApplication(this).getTrackingHelper().isRecording();
        Intent intent =  new Intent(getBaseContext(), MapActivity.class);
        intent.setAction(isRecording?"dalsatix.intent.action.STOP_TRACKING":"dalsatix.intent.action.START_TRACKING");
        startActivity(intent);
    }

    public void onBtnSearchClick(View view) {
        Intent queryIntent = new Intent(getBaseContext(), MapActivity.class);
        queryIntent.setAction(Intent.ACTION_SEARCH);
        this.getActivity().onSearchRequested();
    }

    public void onBtnSavedClick(View view) {
        startActivity(new Intent(getBaseContext(), SavedResourceTabActivity.class));
    }

    public void onBtnSettingsClick(View view) {
        startActivity(new Intent(getBaseContext(), MainPreferenceActivity.class));
    }

    /**
     * Asks every map worker thread to quit, then hands off to MESSAGE_DO_GRACEFUL_FINISH. quit is
     * not waited on here; the handler polls isAlive until the workers end or the timeout fires.
     * Reflection failures become a RuntimeException.
     */
    private void closeMap() {
        try {
            TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
            if (mWorkersField == null) {
                mWorkersField = tasksRunner.getClass().getDeclaredField("workers");
                mWorkersField.setAccessible(true);
            }

            @SuppressWarnings("unchecked")
            List<Thread> workers = (List<Thread>)mWorkersField.get(tasksRunner);

            for (Thread worker: workers) {
                //-- Stop each map worker thread through reflection
                MethodUtils.invokeExactMethod(worker, "quit", null);
            }

            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_DO_GRACEFUL_FINISH));

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reuses the same intent object, redirected to MapActivity, so the query extras carried by the
     * search intent reach the map screen. queryIntent must be non-null, because getAction is
     * called on it first.
     */
    private void handleSearchQuery(final Intent queryIntent) {
        String queryAction = queryIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            queryIntent.setClass(getBaseContext(), MapActivity.class);
            startActivity(queryIntent);
        }
    }

    /**
     * Posted from the crash-check background thread through the handler, so showDialog runs on the
     * handler's thread rather than the worker thread.
     */
    final Runnable mShowErrorDialog = new Runnable() {
        public void run() {
            showDialog(HomeFragment.DIALOG_SEND_ERROR);
        }
    };

    /**
     * Accepts any data URI whose encoded path contains ".gpx" anywhere; for example,
     * "/sdcard/a.gpx" and "/sdcard/a.gpx.old" both pass. The importing dialog is shown before the
     * worker thread starts, and the thread removes it at the end.
     */
    void handleImport(Intent queryIntent) {
        if (queryIntent == null) {
            return;
        }
        Uri data = queryIntent.getData();
        if (data == null) return;
        // The path is still percent-encoded here. resolveImportFile decodes it, turning
        // "/sdcard/My%20Track.gpx" into "/sdcard/My Track.gpx".
        final String filePath = data.getEncodedPath();
        if (TextUtils.isEmpty(filePath)) return;
        if (filePath.indexOf(".gpx") == -1) return;

        try {
            showDialog(DIALOG_IMPORTING_TRACKS);
            final MyTracksProviderUtils providerUtils =  ApplicationUtils.getGaiaApplication(this)
                    .getTrackingHelper().getProviderUtils();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(resolveImportFile(filePath));
                        GpxImporter.importGPXFile(inputStream, providerUtils);
                        // Success handling is posted to the decor view so the toast and activity
                        // start run on the UI thread. Index 2 selects a tab in
                        // SavedResourceTabActivity.
                        getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.showDefaultToast(getBaseContext(), R.string.toast_tracks_imported, false);
                                Intent intent = new Intent(getBaseContext(), SavedResourceTabActivity.class);
                                intent.putExtra("index", 2);
                                startActivity(intent);
                            }
                        });

                    }  catch (Exception e) {
                        getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.showDefaultToast(getBaseContext(), R.string.error_tracks_import_failed, false);
                            }
                        });
                        Log.e("GaiaGPS", "error importing gpx file..", e);
                    }
                    finally {
                        // The stream is closed on success and failure alike, and a failing close
                        // is ignored.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e2) {
                            }
                        }
                    }

                    // Reached after success and failure alike, so the progress dialog never
                    // outlives the import attempt.
                    removeDialog(DIALOG_IMPORTING_TRACKS);
                }
            }).start();
        } catch (Exception e) {
            // Covers failures before the worker thread starts, such as showing the dialog or
            // fetching the provider utils.
            UIUtils.showDefaultToast(getBaseContext(), R.string.error_tracks_import_failed, false);
            Log.e("GaiaGPS", "error importing gpx file..", e);
            removeDialog(DIALOG_IMPORTING_TRACKS);
        }
    }

    /**
     * Decodes and canonicalises the path, resolving ".." and symbolic links, then refuses any file
     * that is the app's data directory or lies inside it. For example, with dataDir
     * "/data/data/app", "/data/data/app/../app/databases/x.gpx" canonicalises inside it and throws
     * FileNotFoundException, so the import fails with a toast. The separator check keeps a sibling
     * such as "/data/data/appX/t.gpx" from matching by prefix.
     */
    private File resolveImportFile(String encodedPath) throws IOException {
        File file = new File(Uri.decode(encodedPath)).getCanonicalFile();
        File dataDir = new File(getBaseContext().getApplicationInfo().dataDir).getCanonicalFile();
        if (file.getPath().equals(dataDir.getPath())
                || file.getPath().startsWith(dataDir.getPath() + File.separator)) {
            throw new FileNotFoundException(file.getPath());
        }
        return file;
    }


    /**
     * Sets up the title bar. Help opens the help URL. Button 2 stops the location source and swaps
     * itself for button 3, and button 3 does the reverse. Initial visibility uses the same rules
     * as prepareGpsMenuItem. Ends by wiring the home buttons.
     */
    private void setupContentView( int layoutId ) {

        final TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_container);

        titleBarView.getButtonHelp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help)));
                startActivity(intent);
            }
        } );

        titleBarView.getButton2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationUtils.stopLocationSource(HomeFragment.this);
                titleBarView.getButton2().setVisibility(View.GONE);
                titleBarView.getButton3().setVisibility(View.VISIBLE);
            }
        } );

        titleBarView.getButton3().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationUtils.startLocationSource(HomeFragment.this);
                titleBarView.getButton3().setVisibility(View.GONE);
                titleBarView.getButton2().setVisibility(View.VISIBLE);
            }
        });

        if ( !ApplicationUtils.isLocationPausedByUser(this)) {
            titleBarView.getButton3().setVisibility(View.GONE);
        }
        else {
            titleBarView.getButton2().setVisibility(View.GONE);
        }

        if ( !ApplicationUtils.isGPSEnabled(getBaseContext())) {
            titleBarView.getButton3().setVisibility(View.GONE);
            titleBarView.getButton2().setVisibility(View.GONE);
        }

        setupButtons();
    }

    /**
     * Delayed one second through the handler. The handler's thread then queries pending downloads
     * off the main thread.
     */
    private void startDownloadService() {
        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_START_DOWNLOAD_SERVICE), 1000); // 1 sec
    }

    /**
     * Delayed one second. onPause cancels the message if the fragment pauses first.
     */
    private void checkForCrash() {
        mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(ActivityHandler.MESSAGE_CHECK_FOR_CRASH), 1000); // 1 sec
    }

    /**
     * Builds the About dialog from dialog_about, filled with the application's about text. Close
     * only dismisses it.
     */
    private Dialog buildDialogAbout() {
        ScrollView dialogView = (ScrollView) LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_about, null);
        TextView aboutText = (TextView) dialogView.findViewById(R.id.message);
        aboutText.setText(ApplicationUtils.getAboutText(getBaseContext()));
        String title = getString(R.string.dialog_title_about) + " " + getString(R.string.app_name);
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setIcon(R.drawable.icon)
                .setTitle(title)
                .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Send collects the log and sends it through ExceptionHandler before dismissing; Cancel only
     * dismisses.
     */
    private Dialog buildDialogSendError() {

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_dialog_menu_generic)
                .setTitle(R.string.dialog_title_send_error)
                .setMessage(R.string.error_unexpected)
                .setPositiveButton(R.string.common_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ExceptionHandler.collectAndSendLog(getActivity());
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is chosen by orientation once, at view creation, and stored in the inherited
        // mFragmentView.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mFragmentView = inflater.inflate(R.layout.activity_home, null);
        } else {
            mFragmentView = inflater.inflate(R.layout.activity_home_landscape, null);
        }

        return mFragmentView;
    }


    /**
     * Runs the fragment's deferred steps by message code. Graceful finishing is a chain:
     * DO_GRACEFUL_FINISH polls the workers, FREE_MAP_COMPONENT_MEMORY runs once they stop, and
     * TIMEOUT_CLOSING_RESOURCES is the single step that stops the application and finishes the
     * activity.
     */
    private class ActivityHandler extends Handler {

        private static final int MESSAGE_START_DOWNLOAD_SERVICE       = 1;
        private static final int MESSAGE_CHECK_FOR_CRASH              = 2;
        private static final int MESSAGE_DO_GRACEFUL_FINISH           = 3;
        private static final int MESSAGE_TIMEOUT_CLOSING_RESOURCES    = 4;
        private static final int MESSAGE_FREE_MAP_COMPONENT_MEMORY    = 5;
        private static final int MESSAGE_OPEN_OTHER_ACTIVITY          = 6;

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MESSAGE_START_DOWNLOAD_SERVICE: {

                        new Thread() {
                            @Override
                            public void run() {
                                // Counts download records whose status is 2, 1 or 21 on a separate
                                // thread. The download service is started only when at least one
                                // record matches.
                                int downloadCount = MapUtils.getMapDownloadInfoCount(
                                        "status IN (?,?,?) ",
                                        new String[]{Integer.toString(2),
                                                Integer.toString(1),
                                                Integer.toString(21)},
                                        true);
                                if (downloadCount > 0) {
                                    getActivity().startService(new Intent(getBaseContext(),
                                            MapDownloadService.class));
                                }
                            }
                        }.start();
                        break;
                    }
                    case MESSAGE_CHECK_FOR_CRASH: {
                        new Thread() {
                            @Override
                            public void run() {
                                // The flag is cleared and committed before the dialog is posted,
                                // so each flagged crash is offered for reporting only once.
                                boolean crashed = ApplicationGlobals.sSharedPreferences.getBoolean(
                                        "global.crash.indicator", false);

                                if (crashed) {
                                    SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
                                    editor.putBoolean(
                                            "global.crash.indicator", false);
                                    editor.commit();
                                    ActivityHandler.this.post(mShowErrorDialog);
                                }
                            }
                        }.start();
                        break;
                    }
                    // Each poll shows the closing dialog, which Activity.showDialog reuses after
                    // first creating it. If any worker is alive, the poll re-posts itself 250 ms
                    // later, and one five-second timeout is armed. Example: workers alive for 600
                    // ms are polled at 0, 250, 500 and 750 ms. At 750 ms none is alive, so
                    // FREE_MAP_COMPONENT_MEMORY fires at 1000 ms and finishes at once.
                    case MESSAGE_DO_GRACEFUL_FINISH: {
                        try {
                            TasksRunner tasksRunner = MappingCore.getInstance().getTasksRunner();
                            if (mWorkersField == null) {
                                mWorkersField = tasksRunner.getClass().getDeclaredField("workers");
                                mWorkersField.setAccessible(true);
                            }

                            @SuppressWarnings("unchecked")
                            List<Thread> workers = (List<Thread>) mWorkersField.get(tasksRunner);
                            boolean killCoreRequired = false;

                            showDialog(HomeFragment.DIALOG_CLOSING_RESOURCES);

                            for (Thread worker : workers) {
                                if (worker.isAlive()) {
                                    // Busy! wait until its finished..
                                    killCoreRequired = true;
                                    // One live worker is enough to wait, so the scan stops at the
                                    // first one.
                                    break;   //-- Just wait for any worker still running
                                }
                            }

                            if (killCoreRequired) {
                                Log.d("GaiaGPS", "Worker thread still active.. lets wait it to finish.");

                                // wait until its finished..
                                sendMessageDelayed(obtainMessage(MESSAGE_DO_GRACEFUL_FINISH), 250);

                                // The hasMessages guard keeps a single timeout pending, measured
                                // from the first poll that found a live worker rather than from
                                // each repeat.
                                if ( !hasMessages(MESSAGE_TIMEOUT_CLOSING_RESOURCES)) {
                                    // if worker takes more than 5 seconds, then we'll not wait..
                                    sendMessageDelayed(obtainMessage(MESSAGE_TIMEOUT_CLOSING_RESOURCES), 5000);
                                }
                            } else {
                                Log.d("GaiaGPS", "Worker thread not active..");
                                sendMessageDelayed(obtainMessage(MESSAGE_FREE_MAP_COMPONENT_MEMORY), 250);
                            }
                        } catch (Exception e) {
                            // If the workers can't be read, the application is stopped and the
                            // activity finishes immediately, with no waiting.
                            Log.e("GaiaGPS", e.getMessage(), e);
                            ApplicationUtils.getGaiaApplication(HomeFragment.this).onStop();
                            getActivity().finish();
                        }
                        break;
                    }
                    case MESSAGE_TIMEOUT_CLOSING_RESOURCES: {
                        // Clearing pending polls keeps a later poll from re-showing the closing
                        // dialog after the activity finishes.
                        removeMessages(MESSAGE_DO_GRACEFUL_FINISH);      // just in case this message was still there!
                        removeDialog(DIALOG_CLOSING_RESOURCES);
                        ApplicationUtils.getGaiaApplication(HomeFragment.this).onStop();
                        getActivity().finish();
                        break;
                    }

                    case MESSAGE_FREE_MAP_COMPONENT_MEMORY: {
                        removeMessages(MESSAGE_TIMEOUT_CLOSING_RESOURCES);      // at this point we can cancel the timeout message
                        // Reuses the timeout path as the one place that removes the dialog, stops
                        // the application and finishes.
                        sendMessage(obtainMessage(MESSAGE_TIMEOUT_CLOSING_RESOURCES));
                        break;
                    }
                    case MESSAGE_OPEN_OTHER_ACTIVITY: {
                        // This message is only posted when the action matched one of the three
                        // below, so the action is non-null here. MAP_VIEW starts the map without
                        // forwarding the action or data.
                        Intent intent = getIntent();
                        if (intent.getAction().equals("dalsatix.intent.action.MAP_DOWNLOAD_LIST")) {

                            Intent i = new Intent(getBaseContext(), SavedResourceTabActivity.class);
                            i.setAction(intent.getAction());
                            i.setData(intent.getData());
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            setVisible(true);

                        } else if (intent.getAction().equals("dalsatix.intent.action.MAP_DOWNLOAD_VIEW")) {

                            Intent i = new Intent(getBaseContext(), SavedResourceDetailsActivity.class);
                            i.setAction(intent.getAction());
                            i.setData(intent.getData());
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            setVisible(true);

                        } else if (intent.getAction().equals("dalsatix.intent.action.MAP_VIEW")) {

                            Intent i = new Intent(getBaseContext(), MapActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            setVisible(true);
                        }
                        break;
                    }
                }
            } catch (Exception e2) {
                // Any exception while handling a message propagates out of the looper as an
                // unchecked exception.
                throw new RuntimeException(e2);
            }
        }
    }
}
