package com.dalsatix.android.gaiagps.lite.tracks;

import android.app.Activity;
import android.location.Location;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtilsImpl;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Writes one track, or all tracks, as GPX files into the Tracks folder of the app's folder on
 * external storage. The work starts in the constructor and runs on its own thread; onStart is
 * called on the calling thread, onEnd and onCancel on the UI thread.
 */
public class ExportAllTracks implements Runnable {

    public interface ExportProgressListener {
        void onStart();
        void onEnd();
        void onCancel();
    }

    private final Activity activity;
    private final long trackId;
    private final ExportProgressListener listener;

    /** Exports all tracks. */
    public ExportAllTracks(Activity activity, ExportProgressListener listener) {
        this(activity, -1L, listener);
    }

    /** Exports the track trackId. */
    public ExportAllTracks(Activity activity, long trackId, ExportProgressListener listener) {
        this.activity = activity;
        this.trackId = trackId;
        this.listener = listener;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(activity, R.string.sd_unavail, Toast.LENGTH_LONG).show();
            listener.onCancel();
            return;
        }
        listener.onStart();
        new Thread(this).start();
    }

    public static File getExportDir() {
        return new File(MapUtils.getSDCardDestinationDir(), "Tracks");
    }

    @Override
    public void run() {
        boolean success;
        try {
            MyTracksProviderUtils providerUtils = new MyTracksProviderUtilsImpl(activity);
            List<Track> tracks;
            if (trackId < 0) {
                tracks = providerUtils.getAllTracks();
            } else {
                tracks = new ArrayList<Track>();
                Track track = providerUtils.getTrack(trackId);
                if (track != null) {
                    tracks.add(track);
                }
            }
            File dir = getExportDir();
            dir.mkdirs();
            Set<String> usedNames = new HashSet<String>();
            for (Track track : tracks) {
                providerUtils.getTrackPoints(track, -1);
                String fileName = getFileName(track);
                if (!usedNames.add(fileName.toLowerCase(Locale.US))) {
                    fileName = fileName.substring(0, fileName.length() - 4) + "_" + track.getId() + ".gpx";
                    usedNames.add(fileName.toLowerCase(Locale.US));
                }
                writeGpx(track, new File(dir, fileName));
            }
            success = !tracks.isEmpty();
        } catch (Exception e) {
            Log.e("GaiaGPS", "ExportAllTracks: export failed", e);
            success = false;
        }
        final int message = success ? R.string.export_done : R.string.io_write_failed;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onEnd();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String getFileName(Track track) {
        String name = track.getName().replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
        return (name.length() == 0 ? "track_" + track.getId() : name) + ".gpx";
    }

    private static void writeGpx(Track track, File file) throws Exception {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<gpx version=\"1.1\" creator=\"GaiaGPS\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            writer.write("<trk>\n<name>" + escape(track.getName()) + "</name>\n");
            writer.write("<desc>" + escape(track.getDescription()) + "</desc>\n<trkseg>\n");
            for (Location location : track.getLocations()) {
                writer.write("<trkpt lat=\"" + location.getLatitude() + "\" lon=\"" + location.getLongitude() + "\">");
                if (location.hasAltitude()) {
                    writer.write("<ele>" + location.getAltitude() + "</ele>");
                }
                if (location.getTime() > 0) {
                    writer.write("<time>" + timeFormat.format(new Date(location.getTime())) + "</time>");
                }
                writer.write("</trkpt>\n");
            }
            writer.write("</trkseg>\n</trk>\n</gpx>\n");
        } finally {
            writer.close();
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
