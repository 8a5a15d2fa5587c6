/*
 * Map label that draws a place's balloon bitmap and tests taps against it. The balloon rectangle
 * is centered horizontally on the label point, with its bottom edge on that point. A hit briefly
 * shows a pressed background, and a click asks the map fragment to open the place's dialog.
 * setBaloonPopupView and setPOIPlace must be called before the label is painted or touched.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.renvinor.components.Place;
import com.renvinor.components.PlaceLabel;
import com.dalsatix.android.gaiagps.lite.R;

import javax.microedition.lcdui.Graphics;

public class POIPlaceLabel extends PlaceLabel {

	/**
	 * Margin in pixels that the balloon must keep from every view edge to count as on screen.
	 */
	private static final int OFFSET = 15;
	private BaloonPopupView mBaloonPopupView;
	private Place mPlace;
	private boolean mCenter = false;
	/**
	 * Set by centerLabel so that the first paint after centering skips the off-screen check.
	 */
	private boolean mFirstPass = false;
	
	public POIPlaceLabel(String text) {
		super(text);
	}
	
	public void setBaloonPopupView(final BaloonPopupView baloonPopupView) {
		mBaloonPopupView = baloonPopupView;
	}
	
	public void setPOIPlace(final Place place) {
		mPlace = place;
	}
	
	@Override
	public void labelClicked(int mapWidth, int mapHeight, int clickPosScreenX, int clickPosScreenY, int labelX, int labelYTopAligned) {
		//show dialog... 
		mBaloonPopupView.mMapFragment.showPOIDialog(mPlace);
	}
	
	@Override
	public boolean pointOnLabel(int screenX, int screenY, int displayWidth, int displayHeight, int pointX, int pointY) {
		// For example, a 200 by 100 balloon at (300, 400) covers left 200, top 300, right 400 and
		// bottom 400.
		Rect rect = getBaloonPopupRect(screenX, screenY);
		boolean onLabel = rect.contains(pointX, pointY);
		if(onLabel) {
			mBaloonPopupView.setBackgroundResource(R.drawable.popup_bg_press);
			// The normal background is restored 50 ms later, giving a short pressed flash.
			mBaloonPopupView.postDelayed( new Runnable() { 
				@Override
				public void run() {
					mBaloonPopupView.setBackgroundResource(R.drawable.popup_bg);			
				} 
			}, 50);
		}
		return onLabel;
	}

	@Override
	public void paint(Graphics g, int x, int y, int viewWidth, int viewHeight) {
		Bitmap b = mBaloonPopupView.getBitmap(mPlace);
		if(b != null) {
			g.drawBitmap(b, x, y, Graphics.BASELINE | Graphics.VCENTER);
		}
		if(mCenter) { //do this only when it is centered
			if(mFirstPass) { //so that icon is centered..
				mFirstPass = false;
				return;
			}
			// After the first pass, centering ends as soon as the balloon comes within OFFSET of
			// an edge.
			if(isOffScreen(x, y, viewWidth, viewHeight)) {
				mCenter = false;				
			}
		}
	}
	
	public void centerLabel() {
		mCenter = true;
		mFirstPass = true;
		// The bitmap is requested now, before the next paint draws it.
		mBaloonPopupView.getBitmap(mPlace);
	}
	
	private Rect getBaloonPopupRect(final int x, final int y) {
		int left = x - mBaloonPopupView.getWidth() / 2;
		int top = y - mBaloonPopupView.getHeight();
		return new Rect(left, top, left + mBaloonPopupView.getWidth(), top + mBaloonPopupView.getHeight());
	}
	
	private boolean isOffScreen(final int labelX, int labelYTopPaligned, final int viewWidth, final int viewHeight) {
		Rect rect = getBaloonPopupRect(labelX, labelYTopPaligned);
		// Returns true when any edge is closer than OFFSET; for example, rect.left 10 is off
		// screen, while left 20 with every other margin at least 15 is not.
		if(rect.left < OFFSET || rect.top < OFFSET || viewWidth - rect.right < OFFSET || viewHeight - rect.bottom < OFFSET) {
			return true;
		} else {
			return false;			
		}
	}
	
}
