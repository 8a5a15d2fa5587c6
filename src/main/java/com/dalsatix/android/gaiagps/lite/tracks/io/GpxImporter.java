/*
 * Parses GPX with SAX and writes what it finds through MyTracksProviderUtils and MapUtils.
 * startElement opens a track, a segment or a point, characters collects text, and endElement
 * applies ele, time, name and desc to the open point, waypoint or track. When a trkpt, wpt or trk
 * element closes, endElement adds, saves or stores it. Statistics grow point by point, and a track
 * is stored only when its trk element ends.
 */
package com.dalsatix.android.gaiagps.lite.tracks.io;

import android.location.Location;
import android.location.LocationManager;

import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.MyTracksProviderUtils;
import com.dalsatix.android.gaiagps.lite.tracks.content.Track;
import com.dalsatix.android.gaiagps.lite.tracks.content.TripStatistics;
import com.dalsatix.android.gaiagps.lite.tracks.content.Waypoint;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Imports a GPX file: each trk becomes a track with its points and statistics, each wpt a saved
 * waypoint. Input that is not GPX throws.
 */
public class GpxImporter extends DefaultHandler {

    private final MyTracksProviderUtils providerUtils;
    private final DatatypeFactory datatypeFactory;
    /**
     * Holds the text of the current element; it is cleared at every start and end tag so text from
     * an outer element is not mixed in.
     */
    private final StringBuilder text = new StringBuilder();
    private boolean gpxFound;

    private Track track;
    private ArrayList<Location> trackPoints;
    /**
     * The last point of the current trkseg, or null at a segment start; it is passed to the
     * statistics as the point before the next one.
     */
    private Location previous;
    /**
     * Set when any point of the current track has a time above 0.
     */
    private boolean hasTime;
    /**
     * The open trkpt or wpt, or null outside one; endElement checks it to decide where ele, time,
     * name and desc belong.
     */
    private Location location;
    private Waypoint waypoint;

    private GpxImporter(MyTracksProviderUtils providerUtils) throws Exception {
        this.providerUtils = providerUtils;
        datatypeFactory = DatatypeFactory.newInstance();
    }

    public static void importGPXFile(InputStream is, MyTracksProviderUtils providerUtils) throws Exception {
        GpxImporter importer = new GpxImporter(providerUtils);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes localName carry the bare element name that the handlers
        // compare against.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(is, importer);
        // A second check after parsing: it fails if no gpx element was seen.
        if (!importer.gpxFound) {
            throw new SAXException("not a GPX file");
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        text.setLength(0);
        // The first element must be gpx; any other root element stops the parse.
        if (!gpxFound) {
            if (!"gpx".equals(localName)) {
                throw new SAXException("not a GPX file: " + localName);
            }
            gpxFound = true;
        } else if ("trk".equals(localName)) {
            track = new Track();
            trackPoints = new ArrayList<Location>();
            hasTime = false;
        } else if ("trkseg".equals(localName)) {
            // A new segment is not joined to the last point of the segment before, so no distance
            // is counted across the gap.
            previous = null;
        } else if ("trkpt".equals(localName) || "wpt".equals(localName)) {
            location = new Location(LocationManager.GPS_PROVIDER);
            try {
                location.setLatitude(Double.parseDouble(attributes.getValue("lat")));
                location.setLongitude(Double.parseDouble(attributes.getValue("lon")));
            } catch (RuntimeException e) {
                throw new SAXException("bad coordinates", e);
            }
            if ("wpt".equals(localName)) {
                waypoint = new Waypoint();
                waypoint.setLocation(location);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString().trim();
        text.setLength(0);
        try {
            if ("ele".equals(localName) && location != null) {
                location.setAltitude(Double.parseDouble(value));
            } else if ("time".equals(localName) && location != null) {
                // Parses an XML Schema dateTime into epoch milliseconds.
                location.setTime(datatypeFactory.newXMLGregorianCalendar(value).toGregorianCalendar().getTimeInMillis());
            } else if ("name".equals(localName) || "desc".equals(localName)) {
                setNameOrDescription(localName, value);
            } else if ("trkpt".equals(localName) && location != null) {
                addTrackPoint();
            } else if ("wpt".equals(localName) && waypoint != null) {
                MapUtils.addWaypointToDB(waypoint);
                waypoint = null;
                // Clearing location closes the waypoint, so a later ele or time is not applied to
                // it.
                location = null;
            } else if ("trk".equals(localName) && track != null) {
                storeTrack();
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException and an unparsable dateTime both arrive here as
            // IllegalArgumentException, and either one ends the parse.
            throw new SAXException("bad value in " + localName + ": " + value, e);
        }
    }

    private void setNameOrDescription(String element, String value) {
        boolean name = "name".equals(element);
        if (waypoint != null) {
            if (name) {
                waypoint.setName(value);
            } else {
                waypoint.setDescription(value);
            }
        } else if (track != null && location == null) {
            if (name) {
                track.setName(value);
            } else {
                track.setDescription(value);
            }
        }
    }

    private void addTrackPoint() {
        if (location.getTime() > 0) {
            hasTime = true;
        }
        trackPoints.add(location);
        // Statistics are updated before previous moves on, so this point is linked to the one
        // before it in the same segment.
        track.getStatistics().addLocation(location, previous);
        previous = location;
        location = null;
    }

    private void storeTrack() {
        // Statistics were built point by point (a new trkseg starts without a link to the point
        // before it); a track without times is dated now.
        TripStatistics stats = track.getStatistics();
        // When no point has a time, start and stop become the import time and the total time
        // becomes 0.
        if (!hasTime) {
            long now = System.currentTimeMillis();
            stats.setStartTime(now);
            stats.setStopTime(now);
            stats.setTotalTime(0);
        }
        // The order matters: insertTrack gives the track the id its points need,
        // bulkInsertTrackPoints sets the start and stop ids on the object, and updateTrack writes
        // those ids to the row.
        providerUtils.insertTrack(track);
        providerUtils.bulkInsertTrackPoints(track, trackPoints);
        providerUtils.updateTrack(track);
        track = null;
        trackPoints = null;
    }
}
