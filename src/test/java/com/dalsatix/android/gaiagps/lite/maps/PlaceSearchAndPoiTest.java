package com.dalsatix.android.gaiagps.lite.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsatix.android.gaiagps.lite.maps.poi.IPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.poi.IPOISearchProvider;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchProviderFactory;
import com.dalsatix.android.gaiagps.lite.maps.poi.POISearchTask;
import com.dalsatix.android.gaiagps.lite.maps.search.MapSearchTask;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.renvinor.components.Place;
import com.renvinor.components.WgsBoundingBox;
import com.renvinor.components.WgsPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalsatix.android.gaiagps.lite.Launch;

import server.OutsideServices;

/** Place search and the POI layers, through the app's tasks and providers, against the outside-services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchAndPoiTest {

    private OutsideServices mServices;

    @Before
    public void startServices() throws Exception {
        mServices = Launch.startServices();
    }

    @After
    public void stopServices() {
        Launch.stopServices(mServices);
    }

    @Test
    public void placeSearchFindsTheGazetteerPlaceOrNothing() {
        Recorder found = new Recorder();
        MapSearchTask task = new MapSearchTask();
        task.onPostExecute(task.doInBackground("boston", found));
        assertEquals("Boston, Massachusetts", found.place.getName());
        assertEquals(42.3601, found.place.getWgs().getLat(), 1e-9);
        assertEquals(-71.0589, found.place.getWgs().getLon(), 1e-9);

        Recorder unknown = new Recorder();
        task = new MapSearchTask();
        task.onPostExecute(task.doInBackground("Atlantis", unknown));
        assertTrue(unknown.completed);
        assertNull(unknown.place);
    }

    @Test
    public void eachPoiLayerReturnsItsPlacesNearAnnapolis() {
        ApplicationGlobals.sPOIOptionsSelected.clear();
        ApplicationGlobals.sPOIOptionsSelected.add("0");
        WgsBoundingBox box = new WgsBoundingBox(new WgsPoint(-76.55, 38.93), new WgsPoint(-76.42, 39.02));
        List<IPOISearchProvider> providers = POISearchProviderFactory.getSearchProviders(RuntimeEnvironment.getApplication());
        assertEquals(4, providers.size());
        String[][] expected = {
            {"Quiet Waters Park", "Sandy Point State Park"},
            {"Spa Creek Anchorage", "Annapolis Harbor Marina", "Severn River Light"},
            {"Annapolis Yacht Basin", "Naval Academy Bridge", "Back Creek Anchorage"},
            {"Annapolis City Dock", "Eastport Yacht Center"},
        };
        List<IPOIPlace> all = new ArrayList<IPOIPlace>();
        for (int i = 0; i < providers.size(); i++) {
            Recorder r = new Recorder();
            POISearchTask task = new POISearchTask(providers.get(i), r);
            task.onPostExecute(task.doInBackground(38.9784, -76.4922, 13, box));
            assertTrue(r.completed);
            assertEquals(Arrays.asList(expected[i]), r.names());
            all.addAll(r.pois);
        }
        // Gaia's park category is selected; its page names a page the service serves
        assertTrue(all.get(1).getName(), all.get(1).show());
        assertEquals("http://www.mapservice.example/iphone/pages/111", all.get(1).getPages().get(0).getURL());
        // Waterway Guide's description becomes the page shown in the popup
        IPOIPlace dock = all.get(all.size() - 2);
        assertTrue(dock.getPages().get(0).getSnippet().startsWith("<b>Annapolis City Dock</b>"));

        // below zoom 13 EarthNC drops its markers and Waterway Guide is not asked
        Recorder earthNC = new Recorder();
        new POISearchTask(providers.get(1), earthNC).doInBackground(38.9784, -76.4922, 12, box);
        assertFalse(earthNC.names().contains("Severn River Light"));
        assertEquals(2, earthNC.names().size());
        Recorder waterway = new Recorder();
        new POISearchTask(providers.get(3), waterway).doInBackground(38.9784, -76.4922, 12, box);
        assertTrue(waterway.completed);
        assertTrue(waterway.pois.isEmpty());
    }

    private static class Recorder implements MapSearchTask.MapSearchTaskListener, POISearchTask.POISearchTaskListener {
        Place place;
        boolean completed;
        final List<IPOIPlace> pois = new ArrayList<IPOIPlace>();

        public void onSearchTaskComplete(Place result) { place = result; completed = true; }
        public void onSearchTaskCanceled() { }
        public void setPOISearchTask(POISearchTask task) { }
        public void onPOIAvailable(Place p) { pois.add((IPOIPlace) p); }
        public void onPOIsAvailable(Place[] places) { for (Place p : places) { pois.add((IPOIPlace) p); } }
        public void onSearchTaskComplete() { completed = true; }
        public void onSearchTaskCancelled() { }
        public void onSearchTaskFailed() { }

        List<String> names() {
            List<String> names = new ArrayList<String>();
            for (IPOIPlace p : pois) {
                names.add(p.getName());
            }
            return names;
        }
    }
}
