/*
 * Settings screen that loads preferences from XML into the GaiaGPS shared preferences file and
 * keeps each list's summary showing its chosen label. Each change listener copies the new value
 * into a static field of ApplicationGlobals, so the rest of the app sees it without rereading
 * preferences. It also prepares a log-mailing intent and two confirm-dialog actions that run
 * AsyncTasks. One task clears the network cache; the other deletes saved maps, the cache and
 * tracks, then resets the globals. Each task shows a non-cancelable progress dialog through
 * onCreateDialog before it starts and removes it when done.
 */
package com.dalsatix.android.gaiagps.lite.pref;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import com.dalsatix.android.gaiagps.lite.GaiaGPSApplication;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.activity.HomeActivity;
import com.dalsatix.android.gaiagps.lite.maps.source.MapSourceFactory;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.maps.util.UnitUtils;
import com.dalsatix.android.gaiagps.lite.pref.view.CustomDialogPreference;
import com.dalsatix.android.gaiagps.lite.pref.view.CustomListPreference;
import com.dalsatix.android.gaiagps.lite.util.ActionBarHelper;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.view.TitleBarView;

public class MainPreferenceActivity extends PreferenceActivity {
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog switches on them to build the
     * matching progress dialog.
     */
    private static final int DIALOG_DELETE_CACHE = 101;
    private static final int DIALOG_RESET_APP = 102;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		// Installed first, so any exception thrown during setup goes to the app handler, which is
		// handed the previous default handler.
		Thread.currentThread().setUncaughtExceptionHandler(
    			new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		
		// On this branch the action bar feature is requested before super.onCreate, since window
		// features must be requested before content is added. The other branch uses its own layout
		// with a title bar instead.
		if(ApplicationGlobals.sHoneycombTablet) {
		    ActionBarHelper.requestActionBarFeature(this);	
			super.onCreate(savedInstanceState);
            ActionBarHelper.setupStandardActionBar(this);
		} else {
			super.onCreate(savedInstanceState);
		    setContentView(R.layout.activity_main_pref);
            TitleBarView titleBarView = (TitleBarView)findViewById(R.id.title_container);
            titleBarView.getButtonHome().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home opens HomeActivity and finishes this screen, so it is not left on the
                    // back stack.
                    startActivity(new Intent(getBaseContext(), HomeActivity.class));
                    finish();
                }
            });
            titleBarView.getButtonHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help_saved_settings)));
                    startActivity(browserIntent);
                }
            });
            titleBarView.setTitle(R.string.title_settings);
		}
		// Use the application's shared preferences file
		getPreferenceManager().setSharedPreferencesName("GaiaGPS");
		
		// Load the Preferences from XML Resource
        addPreferencesFromResource(R.xml.main_preferences);       
        
        // Get the Units ListPreference
        final ListPreference unitTypePref = (ListPreference) findPreference("global.units.type");
        // The summary shows the label of the stored value. This lookup and the others read the
        // GaiaGPS file, because its name is set before the XML is loaded.
        unitTypePref.setSummary(getEntryValue(unitTypePref, unitTypePref.getValue()));
        unitTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// List values are strings, so each entry value must parse as an integer here. The
				// global is updated before returning true, which lets the preference store the new
				// value.
				ApplicationGlobals.sPreferredUnitsType = Integer.parseInt((String)newValue);
				unitTypePref.setSummary(getEntryValue(unitTypePref, (String)newValue));			
				return true;
			}
		});
        
        // Get the Distance Units ListPreference
        final ListPreference distanceTypePref = (ListPreference) findPreference("global.distance.type");
        distanceTypePref.setSummary(getEntryValue(distanceTypePref, distanceTypePref.getValue()));
        distanceTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ApplicationGlobals.sPreferredDistanceType = Integer.parseInt((String)newValue);
				distanceTypePref.setSummary(getEntryValue(distanceTypePref, (String)newValue));			
				return true;
			}
		});
        
        // Get the Coordinate ListPreference
        final CustomListPreference coordinateTypePref = (CustomListPreference) findPreference("global.coordinate.type");
        coordinateTypePref.setSummary(getEntryValue(coordinateTypePref, coordinateTypePref.getValue()));
        // Runs once at creation, so the previews reflect the location saved at that moment.
        setCoordinateDescriptions(coordinateTypePref);
        coordinateTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ApplicationGlobals.sPreferredCoordinateType = Integer.parseInt((String)newValue);
				coordinateTypePref.setSummary(getEntryValue(coordinateTypePref, (String)newValue));
				return true;
			}
		});
        
        // Get the Compass Checkbox
        final Preference compassPref = findPreference("global.compass.visible");
        compassPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Checkbox values arrive as a Boolean, and the global mirrors the stored flag.
				ApplicationGlobals.sCompassVisible = (Boolean)newValue;
				return true;
			}
		});
        
      			
		
        // Get the Waypoints Visible Checkbox
        final Preference waypointPref = findPreference("global.waypoints.visible");
        waypointPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ApplicationGlobals.sWaypointsVisible = (Boolean)newValue;
				return true;
			}
		});

        // Default Map Source
        final ListPreference mapSourcePref = (ListPreference) findPreference("global.map.source");
        // Configured only when the XML contains it. The entry values and labels are replaced from
        // MapSourceFactory before the summary lookup, which needs the new arrays.
        if(mapSourcePref != null) {
            mapSourcePref.setEntryValues(MapSourceFactory.getMapSourceValues(getBaseContext()));
            mapSourcePref.setEntries(MapSourceFactory.getMapSourceDisplayNames(getBaseContext()));
            mapSourcePref.setSummary(getEntryValue(mapSourcePref, mapSourcePref.getValue()));
            mapSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference,
                        Object newValue) {
                    // Same pattern as the unit lists: the numeric string value goes to the global
                    // and its label to the summary.
                    ApplicationGlobals.sPreferredMapSource = Integer.parseInt((String)newValue);
                    mapSourcePref.setSummary(getEntryValue(mapSourcePref, (String)newValue));
                    return true;
                }
            });
        }

        // Debugging - Verbose Logging
        final Preference debugPref = findPreference("global.debug.verbose");
        debugPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // Verbose logging takes effect at once through the global flag.
                ApplicationGlobals.sLogV = (Boolean)newValue;
                return true;
            }
        });
        
        // Get the Send Logs button
        PreferenceScreen sendLogPref = (PreferenceScreen)findPreference("global.logs.send");
        
        // Create the Mail Intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, ApplicationGlobals.sDevEmailIds);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name) + ": " + getString(R.string.mail_logs_subject));
        
        // The body is the log read with the GaiaGPS argument, three separator lines, then the log
        // read with "*".
        StringBuilder buff = new StringBuilder();
        buff.append(ExceptionHandler.getApplicationLogs(getBaseContext(), "GaiaGPS"));
        buff.append("\r\n=========================\r\n");
        buff.append("=========================\r\n");
        buff.append("=========================\r\n");
        buff.append(ExceptionHandler.getApplicationLogs(getBaseContext(), "*"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, buff.toString());
        
        // Clicking the preference launches this intent. Its text holds the logs as read during
        // onCreate, not at the time of sending.
        sendLogPref.setIntent(emailIntent);
        
        // Get the Clear Cache button
        CustomDialogPreference clearCachPref = (CustomDialogPreference)findPreference("global.cache.clear");
        String msg = String.format(getString(R.string.msg_confirm_clear_cache), ((ApplicationGlobals.sProVersion) ? 1000 : 50));
        clearCachPref.setDialogMessage(msg);
        clearCachPref.setPositiveOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The global flag is set before the task starts, so it is already true while the
				// cache is being deleted.
				ApplicationGlobals.sCacheCleared = true;
				new ClearFileCacheTask().execute(new Void[0]);
				return;
			}
		});

        CustomDialogPreference resetAppPref = (CustomDialogPreference)findPreference("global.app.reset");
        resetAppPref.setPositiveOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts one task with the saved maps of both map types, behind one progress
                // dialog.
                ApplicationGlobals.sAppRestored = true;
                // Delete the saved maps of both map types
                Integer[] mapIds = MapUtils.getListFromDatabase(getBaseContext(), 1);
                Integer[] waypointIds = MapUtils.getListFromDatabase(getBaseContext(), 2);
                // The two arrays are joined in order: for example, 3 ids and 2 ids give a 5-slot
                // array, with the second set starting at index 3.
                Integer[] ids = new Integer[mapIds.length + waypointIds.length];
                System.arraycopy(mapIds, 0, ids, 0, mapIds.length);
                System.arraycopy(waypointIds, 0, ids, mapIds.length, waypointIds.length);
                // The ids travel to the background deletion as the task's varargs.
                new ResetAppTask().execute(ids);
            }
        });
        
        UIUtils.setupAdView(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than the two constants.
		Dialog dialog = null;
		switch(id) {
			case DIALOG_DELETE_CACHE:
				// Indeterminate and not cancelable, so the spinner stays until the task's
				// onPostExecute removes it.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.msg_deleting));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setCancelable(false);
				break;
			case DIALOG_RESET_APP:
			    dialog = new ProgressDialog(this);
			    ((ProgressDialog)dialog).setMessage(getString(R.string.msg_reset_app));
			    ((ProgressDialog)dialog).setIndeterminate(true);
			    ((ProgressDialog)dialog).setCancelable(false);
			    break;
		}
		return dialog;
	}
    
    /**
     * Maps a stored value to its display label through the parallel entries array. It expects
     * sourceValue to be one of the entry values, since the index found for it selects the label
     * directly.
     */
    private String getEntryValue(ListPreference pref, String sourceValue) {
    	CharSequence[] entries = pref.getEntries();
    	int index = pref.findIndexOfValue(sourceValue);
    	String str = entries[index].toString();
    	return str;
    }
    
    /**
     * Builds one description per entry value by formatting the last saved location in that
     * coordinate type, so each choice shows a sample of its format. Every entry value must parse
     * as an integer.
     */
    private void setCoordinateDescriptions(CustomListPreference coordinateTypePref) {
   	CharSequence[] entryValues = coordinateTypePref.getEntryValues();
   	CharSequence[] entryDescriptions = new CharSequence[entryValues.length];
   	Location location = ApplicationGlobals.sLastSavedLocation;

   	for (int i = 0, len = entryValues.length; i < len; i++) {
	    	String coordinateType = entryValues[i].toString();
	    	int nCoordinateType = Integer.parseInt(coordinateType);
	    	String coordinateString = UnitUtils.getLocationString(location, nCoordinateType);
	    	entryDescriptions[i] = coordinateString;
    	}
		
    	coordinateTypePref.setEntryDescriptions(entryDescriptions);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The post hooks run after the framework's own pause and resume handling.
        ApplicationUtils.postOnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationUtils.postOnResume(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // The action bar home button closes this screen.
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

	/**
	 * Runs the cache deletion off the UI thread; the dialog calls in onPreExecute and
	 * onPostExecute run on the UI thread around it.
	 */
	public class ClearFileCacheTask extends AsyncTask<Void, Void, Void> {
		ClearFileCacheTask() {
			// This is set on the thread that builds the task, here the UI thread, not the
			// background worker.
			Thread.currentThread().setUncaughtExceptionHandler(
	    			new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		}
	
        protected void onPreExecute() {
        	showDialog(DIALOG_DELETE_CACHE);
        }

        public Void doInBackground(Void... values) {
        	MapUtils.deleteNetworkCache(getBaseContext());
	        return null;
        }
        
        public void onPostExecute(Void values) {
        	removeDialog(DIALOG_DELETE_CACHE);
    		UIUtils.showDefaultToast(getBaseContext(), R.string.toast_clear_cache_done, false);
        }
        
    }
	
	/**
	 * Deletes every id it is given, then the network cache, then all tracks. Each deletion step
	 * has its own try, so a failure in one does not stop the rest.
	 */
	public class ResetAppTask extends AsyncTask<Integer, Void, Void> {
		
		/**
		 * Used only for the loop; it is filled from the varargs at the start of doInBackground.
		 */
		private Integer[] mIdsToDelete;
		
		ResetAppTask() {
			Thread.currentThread().setUncaughtExceptionHandler(
	    			new ExceptionHandler.DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		}
		
        protected void onPreExecute() {
            showDialog(DIALOG_RESET_APP);
        }

        public Void doInBackground(Integer... ids) {
            mIdsToDelete = ids;
            for(int i = 0, len = mIdsToDelete.length; i < len; i++) {
                int id = mIdsToDelete[i];
                try {
                    // A failing id is skipped and the loop moves on to the next one.
                    MapUtils.deleteSavedMap(MainPreferenceActivity.this, id, true);
                } catch(Exception e) { 
                    // Going to suppress this exception
                }
            }
            
            // Next, clear the cache
            try {
                MapUtils.deleteNetworkCache(getBaseContext());
            } catch(Exception e) { 
                // Going to suppress this exception
            }
            
            // Lastly, delete all tracks
            try {
                GaiaGPSApplication app = ApplicationUtils.getGaiaApplication(MainPreferenceActivity.this);
                app.getTrackingHelper().getProviderUtils().deleteAllTracks();
            } catch(Exception e) {
                // Going to suppress this exception
            }
            
            // Runs outside any try and after all deletions, so the globals are reset last.
            ApplicationGlobals.resetApplications();
            
            return null;
        }
        
        public void onPostExecute(Void value) {
            // The dialog is removed rather than dismissed, so onCreateDialog builds a fresh one
            // next time.
            removeDialog(DIALOG_RESET_APP);
            UIUtils.showDefaultToast(getBaseContext(), R.string.toast_reset_app_done, false);
        }
        
    }

}
