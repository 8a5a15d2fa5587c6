package com.dalsatix.android.gaiagps.lite.tracks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;

/**
 * Asks for confirmation, then deletes every track and point off the UI thread and runs done (if
 * given) on the UI thread. A track being recorded is deleted too; the recorder stores no further
 * points for it.
 */
public class MyTracksDeleteAllTracks extends Handler {

    private final Context context;
    private final Runnable done;

    public MyTracksDeleteAllTracks(Context context, Runnable done) {
        super(Looper.getMainLooper());
        this.context = context;
        this.done = done;
    }

    @Override
    public void handleMessage(Message msg) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_confirm_delete_all_tracks)
                .setMessage(R.string.msg_confirm_delete_all_tracks)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            @Override
                            public void run() {
                                new MyTracksProviderUtilsImpl(context).deleteAllTracks();
                                if (done != null) {
                                    post(done);
                                }
                            }
                        }.start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
