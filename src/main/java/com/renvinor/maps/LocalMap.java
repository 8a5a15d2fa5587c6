/*
 * An unstreamed map that supplies raw tile image bytes by x, y and zoom.
 */
package com.renvinor.maps;

import java.io.IOException;

public interface LocalMap extends UnstreamedMap {
	public byte[] getTileImageData(int x, int y, int zoom) throws IOException;
}
