package com.dalsatix.android.gaiagps.lite.livefolder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.util.MapDownloadConstants;

/**
 * Creates the home-screen live folder of saved maps. MapDownloadProvider answers a query on
 * CONTENT_URI with the _id, name and description of the queued, running and completed downloads.
 */
public class LiveFolderActivity extends Activity {

    public static final Uri CONTENT_URI = Uri.parse("content://gaiagps_lite_downloads/live_folders/maps");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (LiveFolders.ACTION_CREATE_LIVE_FOLDER.equals(intent.getAction())) {
            final Intent liveFolder = new Intent();
            liveFolder.setData(CONTENT_URI);
            liveFolder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, getString(R.string.live_folder_name));
            liveFolder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
            liveFolder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST);
            // The launcher appends the row id to this data, which HomeActivity hands on to the details screen.
            liveFolder.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT,
                    new Intent("dalsatix.intent.action.MAP_DOWNLOAD_VIEW", MapDownloadConstants.CONTENT_URI_DOWNLOAD));
            setResult(RESULT_OK, liveFolder);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }
}
