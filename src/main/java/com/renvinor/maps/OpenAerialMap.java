/*
 * A simple WMS map preset to one OpenAerialMap server that requests JPEG images.
 */
package com.renvinor.maps;

public class OpenAerialMap extends SimpleWMSMap {

	public OpenAerialMap(int minZoom, int maxZoom) {
		// A minimum zoom below 2 is raised to 2.
		super("http://oam1.hypercube.telascience.org/tiles/?", 256,
				minZoom > 1 ? minZoom : 2, maxZoom, "openaerialmap",
				"image/jpeg", "default", "GetMap", "OpenAerialMap");
		setWidthHeightRatio(2.0);
	}
}
