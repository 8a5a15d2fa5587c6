// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.ui;

/** Panning strategy that moves the map as each pointer event arrives (the only one used). */
public class EventDrivenPanning {
}
