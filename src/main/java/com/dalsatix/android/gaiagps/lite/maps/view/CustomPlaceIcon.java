/*
 * Provides a map placemark that draws one fixed image, with the same size and anchor at every zoom
 * level. The anchor defaults to the image centre. The offsets and waypoint height are converted
 * through UIUtils.getPixelValue at construction, and paint compares against these converted values
 * to decide whether to raise the icon.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import com.renvinor.components.Placemark;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CustomPlaceIcon implements Placemark {

	private int Y_OFFSET = 15;


	private int mYOffset = Y_OFFSET;
	private int mWaypointHeight = 57;

	private final Image icon;
	private final int anchorX;
	private final int anchorY;

	public CustomPlaceIcon(Image icon, int anchorX, int anchorY)
	{
		this.icon = icon;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		init();
	}

	public CustomPlaceIcon(Image icon)
	{
		// Anchors at the centre, e.g. a 32x24 image gives 16, 12.
		this(icon, icon.getWidth() / 2, icon.getHeight() / 2);
	}

	public CustomPlaceIcon(Image icon,int yOffset)
	{
		this(icon, icon.getWidth() / 2, icon.getHeight() / 2);
		// Assigned after init has run, so this offset is used as given and not passed through
		// getPixelValue.
		mYOffset = yOffset;
	}


	private void init(){
		// Converted per instance; paint compares mYOffset to this converted default.
		Y_OFFSET = UIUtils.getPixelValue(Y_OFFSET);
		mYOffset  = UIUtils.getPixelValue(mYOffset);

		mWaypointHeight = UIUtils.getPixelValue(mWaypointHeight);
	}
	public Image getIcon()
	{
		return this.icon;
	}

	public int getWidth(int zoom)
	{
		return this.icon.getWidth();
	}

	public int getHeight(int zoom)
	{
		return this.icon.getHeight();
	}

	public int getAnchorX(int zoom)
	{
		return this.anchorX;
	}

	public int getAnchorY(int zoom)
	{
		return this.anchorY;
	}

	public void paint(Graphics g, int screenX, int screenY, int zoom)
	{

		// An icon exactly the waypoint height, or one with an offset other than the default, is
		// drawn raised by mYOffset.
		if(icon.getHeight() == mWaypointHeight || mYOffset != Y_OFFSET){
			//Waypoint or custom marker: draw shifted up by the offset
			g.drawImage(this.icon, screenX, screenY - mYOffset, Graphics.TOP | Graphics.LEFT);
		}else{
			// The image's top-left corner is placed at the screen position given.
			g.drawImage(this.icon, screenX, screenY, Graphics.TOP | Graphics.LEFT);
		}

	}
}
