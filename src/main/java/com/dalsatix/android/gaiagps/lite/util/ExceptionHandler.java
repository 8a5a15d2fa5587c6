/*
 * Gathers diagnostic output and records crashes. collectAndSendLog starts a CollectLogTask, which
 * shows a cancellable progress dialog and runs logcat twice through getLogs on a worker thread. It
 * then trims the combined text, adds app, device and kernel details in front, and hands the result
 * to ApplicationUtils.sendMail. The static mProgressDialog and mCollectLogTask fields let the
 * dialog's cancel path reach the task that is running. DefaultExceptionHandler stores crash and
 * low-memory flags in shared preferences and then passes the exception on to the handler it wraps.
 */
package com.dalsatix.android.gaiagps.lite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalsatix.android.gaiagps.lite.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExceptionHandler {

    /**
     * Upper bound, in characters, on the log body that is mailed; onPostExecute deletes older text
     * beyond it.
     */
    final static int MAX_LOG_MESSAGE_LENGTH = 100000;

    /**
     * Shared by showProgressDialog, dismissProgressDialog and cancellCollectTask; each new
     * collection overwrites the previous reference.
     */
    private static ProgressDialog mProgressDialog;
    private static CollectLogTask mCollectLogTask;
    private static String mAdditonalInfo;

    /**
     * Writes the throwable's stack trace at error level under the GaiaGPS tag, the same tag the
     * first dump in collectAndSendLog filters on.
     */
    public static final void logException (Throwable t) {
        Log.e("GaiaGPS", "Exception", t);
    }

    /**
     * Appends each frame's toString followed by a newline, so an empty array yields an empty
     * string.
     */
    public static String getStackTraceString (StackTraceElement [] st) {
        StringBuffer s = new StringBuffer();
        for ( int i=0; i<st.length; i++ ) {
            s.append(st[i].toString());
            s.append("\n");
        }
        return s.toString();
    }

    /** 
     * collect log
     * @note application need READ_LOGS permission.
     * @param tag filter output with tag, use "*" for no filter, see doc for 'logcat' for detail.
     */
    public static String getApplicationLogs(Context context, String tag) {
        ArrayList<String> params = new ArrayList<String>();
        
        // use the "time" output format
        params.add("-v");
        params.add("time");
        
        // A tag such as "Foo" adds "Foo:V *:S", which shows every priority for Foo and silences
        // all other tags; "*" leaves the dump unfiltered.
        if ( ! "*".equals(tag) ) {
            params.add(tag + ":V");
            params.add("*:S");
        }
        
        // The package header is inserted at index 0, so it comes before the dump.
        StringBuilder buff = getLogs(params);
        buff.insert(0, getPackacgeInfo(context));
        return buff.toString();
    }

    /**
     * Runs "logcat -d" with the first list of extra arguments, ignoring any others, and reads its
     * output to end of stream, ending each line with LINE_SEPARATOR. On an IOException it returns
     * whatever was read so far, possibly nothing. The reader is closed and the process destroyed
     * either way.
     */
    private static StringBuilder getLogs(ArrayList<String>... params)
    {
        StringBuilder log=new StringBuilder();
        Process process = null;
        BufferedReader bufferedReader = null;
        
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d"); // -d, dump the log and then exit
            // A null or empty varargs array means logcat gets no extra arguments.
            ArrayList<String> list = (params != null && params.length > 0)? params[0]:null;
            if ( list != null ) commandLine.addAll(list);
            process = Runtime.getRuntime().exec( commandLine
                    .toArray(new String[0]));
            bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            String line;
            while (  (line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(ApplicationConstants.LINE_SEPARATOR);
            }
            
        } catch (IOException e) {
            Log.e("GaiaGPS", "CollectLogTask.doInBackground failed", e);
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logException(e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        
        return log;
    }

    /**
     * Builds a header line such as "GaiaGPS Lite: 1.2 (12)" plus a newline, choosing Pro or Lite
     * from ApplicationGlobals.sProVersion. If the package lookup fails, the name stays empty and
     * the code 0, giving e.g. "GaiaGPS Lite:  (0)".
     */
    private static String getPackacgeInfo(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
        }
        StringBuilder buff = new StringBuilder();
        buff.append(ApplicationGlobals.sProVersion ? "GaiaGPS Pro: " : "GaiaGPS Lite: ");
        buff.append(versionName);
        buff.append(" (");
        buff.append(versionCode);
        buff.append(")\n");
        return buff.toString();
    }

    /**
     * Queues two dumps for CollectLogTask: the first keeps only the GaiaGPS tag, the second keeps
     * every tag.
     */
    public static void collectAndSendLog(Activity activity) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("-v");  // -v , adjust the format of the output.  time is "mm-dd hh:mm:ss.msec"
        list.add("time");        
        list.add("GaiaGPS:V");
        list.add("*:S");

        ArrayList<String> list1 = new ArrayList<String>();
        list1.add("-v");  // -v , adjust the format of the output.  time is "mm-dd hh:mm:ss.msec"
        list1.add("time");        
        
        // AsyncTask.execute must be called on the UI thread; the two lists arrive as params[0] and
        // params[1] in doInBackground.
        mCollectLogTask = (CollectLogTask) new CollectLogTask(activity).execute(list, list1);
    }
    
    /**
     * Shows an alert titled with the app name; OK only dismisses it.
     */
    static void showErrorDialog(Activity activity, String errorMessage) {
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.app_name))
            .setMessage(errorMessage)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .show();
    }
    
    /**
     * Replaces mProgressDialog with a new indeterminate dialog; cancelling it with back also
     * cancels the collection task.
     */
    static void showProgressDialog(Activity activity, String message) {
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancellCollectTask();
            }
        });

        mProgressDialog.show();
    }
    
    /**
     * The field is cleared only when the dialog was still showing.
     */
    private static void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Only a task still in the RUNNING state is cancelled. A cancelled AsyncTask does not reach
     * onPostExecute, so no mail is sent.
     */
    static void cancellCollectTask() {
        if ( mCollectLogTask != null && 
                mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING ) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }
    
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so logcat is never read on the UI thread.
     */
    private  static class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

        private Activity mActivity; 

        CollectLogTask() {
            /* install the crash handler on the current thread */
            Thread.currentThread().setUncaughtExceptionHandler( new DefaultExceptionHandler(
                        Thread.getDefaultUncaughtExceptionHandler()));
        }
        
        /**
         * The activity supplies the dialogs, the string resources and the context for sendMail.
         */
        public CollectLogTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() 
        {
            // Shown before the worker starts, so the user can cancel a long dump.
            showProgressDialog(mActivity, mActivity.getString(R.string.log_acquiring_log_progress_dialog_message));
        }

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params) 
        {   
            // Result order: the GaiaGPS-only dump, a three-line delimiter, then the full dump, all
            // in one builder.
            StringBuilder buff=new StringBuilder();

            buff.append(getLogs(params[0]));
            // delimiter for two separate log
            buff.append("\r\n=========================\r\n");
            buff.append("=========================\r\n");
            buff.append("=========================\r\n");
            buff.append(getLogs(params[1])); // second set

            return buff;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {
    
            if ( log != null )
            {
                // limit maximum log size limit
                int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
                // Keeps only the newest characters. A 130000-character log gives keepOffset 30000,
                // so its first 30000 characters, the start of the GaiaGPS-only dump, are deleted.
                // A 50000-character log gives max(-50000, 0) = 0 and is left whole.
                if ( keepOffset > 0 ) {
                    log.delete(0, keepOffset);
                }
                // Both inserts go at index 0, so the device info ends up first, then the
                // separator, then the log. The trim above runs first, so the header is never cut.
                log.insert(0,ApplicationConstants.LINE_SEPARATOR);
                log.insert(0,mActivity.getString(R.string.log_device_info_fmt, 
                        getPackacgeInfo(mActivity),
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        getFormattedKernelVersion(),
                        Build.DISPLAY));
    
                ApplicationUtils.sendMail(mActivity,
                        mActivity.getString(R.string.dialog_title_send_error),
                        ApplicationGlobals.sDevEmailIds,
                        mActivity.getString(R.string.app_name)+": " + mActivity.getString(R.string.mail_error_subject),
                        log.toString());
                dismissProgressDialog();
            } else {
                dismissProgressDialog();
                showErrorDialog(mActivity, 
                        mActivity.getString(R.string.log_failed_to_get_log_message));
            }
        }
    }

    private static String getVersionNumber(Context context) {
        String version = "?";
        try {
            PackageInfo packagInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packagInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }

    /**
     * Returns the kernel version of the running device in a readable format.
     * @return The human-readable String of the kernel version
     */
    private static String getFormattedKernelVersion() {
        // Reads only the first line of /proc/version and returns three lines: the kernel release,
        // then user@host with the build number, then the build date. A regex mismatch or an I/O
        // error yields "Unavailable".
        try
        {
            final String PROC_VERSION_REGEX =
                "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";  
                /* groups:
                 * 1) kernel release
                 * 2) user@host
                 * 3) build number
                 * 4) build date
                 */

            BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);

            String procVersionStr;

            try {
                // The reader is closed in finally even when readLine fails; that failure then
                // reaches the outer IOException catch.
                procVersionStr = br.readLine();
            } finally {
                br.close();
            }

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()){
                Log.e("GaiaGPS", "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            }
            else if (m.groupCount() < 4) {
                Log.e("GaiaGPS", "Regex match on /proc/version only returned " + m.groupCount() + " groups");
                return "Unavailable";
            }
            else {
                return (new StringBuilder(m.group(1)).append("\n").append(
                        m.group(2)).append(" ").append(m.group(3)).append("\n")
                        .append(m.group(4))).toString();
            }
        } catch (IOException e) { 
            Log.e("GaiaGPS",
                    "IO Exception when getting kernel version for Device Info screen",
                    e);

            return "Unavailable";
        }
    }


    /**
     * Wraps the previous handler: it records state first, then delegates, so the normal crash
     * handling still follows.
     */
    public static class DefaultExceptionHandler 
            implements Thread.UncaughtExceptionHandler {
        
        /**
         * The handler that was installed before this one; every uncaught exception is forwarded to
         * it.
         */
        private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

        // constructor
        public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
            mDefaultExceptionHandler = pDefaultExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            SharedPreferences.Editor editor = ApplicationGlobals.sSharedPreferences.edit();
            if ( ex != null ) {
                ex.printStackTrace();

                // reduce screen cache size to 75% when out of memory
                if ( ex instanceof OutOfMemoryError ) {
                    editor.putBoolean("global.mode.low_memory",true);
                    // For example, a cache size of 40 becomes 30; the reduced value is applied in
                    // memory and also saved next to the low-memory flag.
                    ApplicationGlobals.sMaxScreencache *= 0.75;
                    editor.putInt("global.size.low_memory",ApplicationGlobals.sMaxScreencache);
                }
            }
            
            // log the exception trace
            ExceptionHandler.logException(ex);
            // crash indicator
            editor.putBoolean("global.crash.indicator",true);
            // commit writes synchronously, so the flags reach storage before the previous handler
            // runs, which on Android normally ends the process.
            editor.commit();
            
            mDefaultExceptionHandler.uncaughtException(thread, ex);
        }
     
    }

    
}
