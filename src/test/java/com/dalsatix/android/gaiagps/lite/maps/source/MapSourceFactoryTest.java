package com.dalsatix.android.gaiagps.lite.maps.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map source list and each source's tile URLs, as MapSourceFactory builds them from map_sources.json. */
@RunWith(RobolectricTestRunner.class)
public class MapSourceFactoryTest {

    // Tile column 3, row 5 in map pixels of 256-pixel tiles.
    private static final int X = 3 * 256;
    private static final int Y = 5 * 256;

    @Test
    public void buildsEachSourceOfTheAsset() {
        Context context = RuntimeEnvironment.getApplication();
        String[] ids = MapSourceFactory.getMapSourceValues(context);
        assertArrayEquals(new String[] {"0", "2", "6", "7", "8"}, ids);
        assertEquals("OpenStreetMap roads", MapSourceFactory.getMapSourceDisplayNames(context)[1]);

        IMapSource osm = MapSourceFactory.getMapSource(context, 2);
        assertEquals(MapSource3785.class, osm.getClass());
        assertEquals("http://tile.openstreetmap.org/4/3/5.png", osm.buildPath(X, Y, 4));
        IMapSource imagery = MapSourceFactory.getMapSource(context, 7);
        assertEquals(MapSource4326.class, imagery.getClass());

        // Marine charts: rows counted from the bottom (TMS); below zoom 6 the custom alternate URL.
        IMapSource charts = MapSourceFactory.getMapSource(context, 8);
        assertEquals("http://earthncseamless.s3.amazonaws.com/10/3/1018.png", charts.buildPath(X, Y, 10));
        assertEquals("http://tile.openstreetmap.org/4/3/5.png", charts.buildPath(X, Y, 4));
        assertEquals(2, charts.getMapSourceStrategy().length);
    }
}
