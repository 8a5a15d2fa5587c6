// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.components;

import javax.microedition.lcdui.Image;

/** A labelled point drawn with an icon on the map. */
public class Place {
    private final int id;
    private final PlaceLabel label;
    private final Placemark icon;
    private final WgsPoint wgs;

    public Place(int id, PlaceLabel label, Placemark icon, WgsPoint wgs) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.wgs = wgs;
    }

    public Place(int id, String label, Image icon, WgsPoint wgs) {
        this(id, new PlaceLabel(label), new PlaceIcon(icon), wgs);
    }

    public Place(int id, PlaceLabel label, Image icon, double lon, double lat) {
        this(id, label, new PlaceIcon(icon), new WgsPoint(lon, lat));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return label == null ? null : label.getLabel();
    }

    public PlaceLabel getLabel() {
        return label;
    }

    public Placemark getIcon() {
        return icon;
    }

    public WgsPoint getWgs() {
        return wgs;
    }
}
