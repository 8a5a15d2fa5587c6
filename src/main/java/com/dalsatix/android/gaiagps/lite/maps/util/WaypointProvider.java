/*
 * Loads the waypoints inside a map bounding box on a background thread, then places them as pins
 * on the map fragment's map component back on the main thread, following the usual AsyncTask flow.
 * Only the first box passed to execute is used. Each stage first checks that the fragment is still
 * active, so a task that finishes after the fragment is gone changes nothing.
 */
package com.dalsatix.android.gaiagps.lite.maps.util;

import android.os.AsyncTask;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.Place;
import com.renvinor.components.WgsBoundingBox;
import com.renvinor.components.WgsPoint;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.poi.POIPlaceLabel;
import com.dalsatix.android.gaiagps.lite.maps.view.CustomPlaceIcon;
import com.dalsatix.android.gaiagps.lite.util.ExceptionHandler;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import javax.microedition.lcdui.Image;

public class WaypointProvider extends AsyncTask<WgsBoundingBox, Void, MapDownloadInfo[]> {
  
  private MapFragment mMapFragment;
  
  public WaypointProvider(MapFragment mapFragment) {
    this.mMapFragment = mapFragment;
    // Installs the wrapping handler on the thread that constructs the task and hands it the
    // process-wide default handler.
    Thread.currentThread().setUncaughtExceptionHandler(new ExceptionHandler.DefaultExceptionHandler(
        Thread.getDefaultUncaughtExceptionHandler()));
  }

  @Override
  public MapDownloadInfo[] doInBackground(WgsBoundingBox... boxes) {
    if (mMapFragment == null || mMapFragment.isNotInActiveState()) {
      return null;
    }
    
    // Retrieve the waypoints inside the bounding box
    return MapUtils.getAllWaypoints(boxes[0]);
  }
  
  @Override
  public void onPostExecute(MapDownloadInfo[] waypoints) {
    if (mMapFragment == null || mMapFragment.isNotInActiveState()) {
      return;
    }
    
    BasicMapComponent mapComponent = mMapFragment.getMapComponent();
    if (mapComponent == null) {
      // The component is not ready yet
      return;
    }
    
    // Null here also covers the case where doInBackground stopped early because the fragment was
    // inactive.
    if (waypoints == null) {
      return;
    }
    
    int len = waypoints.length;
    if (len > 0) {
      // One pin image is loaded, and only when there is at least one waypoint; every place reuses
      // it.
      Image image = UIUtils.getImage(R.drawable.blue_pin_down);
      for (int i=0; i<len; i++) {
        
        MapDownloadInfo mdi = waypoints[i];
        WgsPoint waypointPoint = new WgsPoint(mdi.mLongitude, mdi.mLatitude);
        Place place = new Place(mdi.mId, new POIPlaceLabel(mdi.mTitle), 
            new CustomPlaceIcon(image), waypointPoint);
        ((POIPlaceLabel)place.getLabel()).setPOIPlace(place);
        ((POIPlaceLabel)place.getLabel()).setBaloonPopupView(mMapFragment.getBaloonPopupView());
        // A pin of this waypoint from an earlier pass over the area is replaced, not added again.
        for (Place old : mapComponent.getAllPlaces()) {
          // A place counts as the same pin only when its id matches, it is not an AbstractPOIPlace
          // and it sits at the same point; a place that matches on id alone stays.
          if (old.getId() == mdi.mId && !(old instanceof AbstractPOIPlace) && waypointPoint.equals(old.getWgs())) {
            mapComponent.removePlace(old);
          }
        }
        mapComponent.addPlace(place);
      }
    }
  }

}
