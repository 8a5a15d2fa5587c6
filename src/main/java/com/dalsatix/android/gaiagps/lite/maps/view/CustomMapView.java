/*
 * Shows the map through the base map view and adds pinch-to-zoom on top of it. When a pinch
 * starts, the current map frame is copied into a separate ImageView overlay. That overlay is then
 * scaled live with mMatrix while the gesture runs. When the pinch ends, the total scale is rounded
 * to a whole number of zoom levels and the overlay is snapped to the matching power of two. A
 * posted task then re-centres and re-zooms the map component, and resetScale hides the overlay.
 * mMatrix, mScaleFactor, mBitmap and mMiddlePoint hold state only from onScaleBegin through
 * resetScale.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvinor.BasicMapComponent;
import com.renvinor.android.MapView;
import com.renvinor.components.Place;
import com.renvinor.components.WgsPoint;
import com.renvinor.core.MappingCore;
import com.renvinor.task.TasksRunnerImpl;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.maps.poi.AbstractPOIPlace;
import com.dalsatix.android.gaiagps.lite.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.lite.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.lcdui.Image;

public class CustomMapView extends MapView implements ScaleGestureDetector.OnScaleGestureListener{
	/**
	 * Set by clean; once true, drawing stops and key-up events are swallowed.
	 */
	private boolean viewCleaned = false;
	private MapFragment mMapFragment;
	private BasicMapComponent mMapComponent;

	//Pinch zoom attributes start
	private ImageView mImageView;
	private Matrix mMatrix= new Matrix();
	private float  mScaleFactor= 1;
	private ScaleDrawable mScaleDrawable;
	private Bitmap mBitmap;

	private ScaleGestureDetector mScaleGestureDetector;

	// repaint states.
    private static final int REPAINT_MODE_NORMAL = 0;
    private static final int REPAINT_MODE_HOLD = 1;
    private static final int REPAINT_MODE_FORCE = 2;
    private int mRepaintMode = REPAINT_MODE_NORMAL;
	private WgsPoint mMiddlePoint;
	private boolean mGestureSupported;
	//Pinch zoom attributes end

	public CustomMapView(Context context, BasicMapComponent component, ImageView imageView) {
		super(context, component);
		// The SDK string is parsed as an API level; below 5 no detector is created, and every use
		// of mScaleGestureDetector is guarded by this flag.
		mGestureSupported = (Integer.parseInt(Build.VERSION.SDK) >= 5);
		mMapComponent = component;
		mImageView = imageView;
		// One tiled drawable backs both this view and the overlay, so the pinch preview shows the
		// same backdrop behind the map image.
		BitmapDrawable d = new BitmapDrawable(context.getResources(), ApplicationConstants.MAP_BACKGROUND_IMAGE.getBitmap());
		d.setTileModeX(Shader.TileMode.REPEAT);
		d.setTileModeY(Shader.TileMode.REPEAT);
		setBackgroundDrawable(d);
		mImageView.setBackgroundDrawable(d);

		if(mGestureSupported){
			mScaleGestureDetector = new ScaleGestureDetector(context, this);
		}
	}

	@Override
	public void clean() {
		//Pinch zoom start
		mImageView.setImageBitmap(null);
		//Pinch zoom end
		viewCleaned = true;
		// Overlay, flags and component are cleared before super.clean(), so onDraw sees a cleaned
		// state from then on.
		mRepaintMode = REPAINT_MODE_NORMAL;
		mBitmap = null;
		mMapComponent=null;
		super.clean();
	}

	/**
     * Force repaint of the map by invalidating the parent view.
     */
    public void forceRepaint() {
        // Invalidates the parent group rather than this view alone; nothing happens while the view
        // is detached.
        mRepaintMode = REPAINT_MODE_FORCE;

        ViewGroup group = (ViewGroup) this.getParent();
        if (group != null) {
                group.invalidate();
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		if(!viewCleaned && mMapComponent != null)
		{
			Rect rect = canvas.getClipBounds();
			boolean changed = mMapComponent.isChanged();
			// Repaints only when the clip size differs from CompassView's static size or the map
			// component reports a change; otherwise the frame is left as is.
			if(rect.width() != CompassView.sWidth || rect.height() != CompassView.sHeight || changed){
				// The base drawing is wrapped in save/restore so any canvas changes it makes do
				// not leak into the scale bar drawn next.
				canvas.save();
				super.onDraw(canvas);
				canvas.restore();
				if(mScaleDrawable != null)
				{
					mScaleDrawable.draw(canvas);
				}
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// in some cases size of map view is 0, in other cases valid
		if (w != 0 && h != 0){
			if (mMapComponent != null){				
				if (oldw != w || oldh!=h){
					mMapComponent.resize(w, h);
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(!viewCleaned){     
			return super.onKeyUp(keyCode, event);
		}
		// After clean, key-up events are consumed without being passed to the base view.
		return true;
	}

	/**
	 * Clears the pending task queue and requests a repaint.
	 */
	public void needRepaint(boolean mapIsComplete, boolean clearQueue){
		// Any failure while emptying the shared task queue is logged and ignored, so the repaint
		// request below is still made.
		try{
			TasksRunnerImpl tr = (TasksRunnerImpl) MappingCore.getInstance().getTasksRunner();
			ConcurrentLinkedQueue q = tr.getQueue();
			q.clear();
		}catch(Exception e){
			Log.e("GaiaGPS","error clearing task queue",e);
		}
		super.needRepaint(mapIsComplete);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mGestureSupported)
		{
			mScaleGestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float stepScaleFactor = detector.getScaleFactor();
		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: onScale called.." + stepScaleFactor);
		}
		// Scales about the gesture focus, so the point under the fingers stays fixed; mScaleFactor
		// keeps the running product, e.g. steps of 1.5 and 2 give 3.
		mMatrix.postScale(stepScaleFactor, stepScaleFactor, detector.getFocusX(), detector.getFocusY());
		mImageView.setImageMatrix(mMatrix);
		mScaleFactor *= stepScaleFactor;
		return true;
	}
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: onScaleBegin called..");
		}
		// The map's middle point is saved here so the map can be moved back to it before the new
		// zoom is applied.
		mMiddlePoint = mMapComponent.getMiddlePoint();
		mMatrix.reset(); 
		mScaleFactor = 1.0f;
		// The overlay shows a bitmap of the component's front image; resetScale recycles it when
		// the gesture finishes.
		mBitmap = mMapComponent.getFrontImage().getBitmap();
		mImageView.setImageBitmap(mBitmap);
		mImageView.setImageMatrix(mMatrix);
		mImageView.setVisibility(ImageView.VISIBLE);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector){
		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: onScale end called.. mScaleFactor.. " + mScaleFactor);
		}
		int minAllowedZoom = mMapComponent.getMap().getMinZoom();
		int maxAllowedZoom = mMapComponent.getMap().getMaxZoom();
		final int currentZoom = mMapComponent.getZoom();
		// Passes how many levels remain above and below the current zoom; a result of 0 discards
		// the gesture.
		int scale = handleZoom(detector, maxAllowedZoom - currentZoom, currentZoom-minAllowedZoom);
		if(scale == 0){
			resetScale();
			return;
		}

		int newZoom  = currentZoom + scale;
		// The rounded step may overshoot the allowed range, so the new zoom is clamped, e.g.
		// current 17, max 18, step +2 gives 18.
		if(newZoom < minAllowedZoom){
			newZoom = minAllowedZoom;
		}else if(newZoom > maxAllowedZoom){
			newZoom = maxAllowedZoom;
		}

		final int finalZoom = newZoom;
		// Posted with no delay, so the map is moved after the current touch event has been
		// handled.
		postDelayed(new Runnable(){
			@Override
			public void run() {
				moveToNewMiddlePoint(currentZoom, finalZoom);
				resetScale();				
			}

		}, 0);
	}

	public void setupMapScale(MapFragment mapFragment){
		mMapFragment = mapFragment;
		mScaleDrawable = new ScaleDrawable(mapFragment);
	}

	private int handleZoom(ScaleGestureDetector detector, int maxAllowedScale, int minAllowedScale){
		// Converts the scale into zoom levels as log base 2, e.g. 3 gives 1.585 and 0.3 gives
		// -1.737.
		float scaleD = (float) (Math.log(mScaleFactor)/Math.log(2));
		int scaleI = 0; 
		// Gives up when the pinch points toward a limit the map is already at.
		if((scaleD > 0 && maxAllowedScale == 0)||(scaleD <0 && minAllowedScale == 0 )){
			return 0;
		}
		scaleI = Math.round(scaleD);
		float correction = 0;
		float idealScaleD = 0;
		if(scaleI == 0){
			// Rounds to no level change, so the correction undoes the preview, e.g. 1.2 times
			// 1/1.2 is 1.
			correction = 1/mScaleFactor;
		}else{
			if(scaleI > maxAllowedScale){
				// Any power of two works here, since the sign is dropped by Math.abs below. For
				// example, a factor of 3 rounds to 2 and gives a correction of 4/3, while 0.3
				// rounds to -2 and gives 0.25/0.3.
				idealScaleD = -(float)Math.pow(2, maxAllowedScale);
			}else{
				idealScaleD = -(float)Math.pow(2, scaleI);
			}
			correction = Math.abs(idealScaleD/mScaleFactor);
		}
		float finalScaleFactor = mScaleFactor * correction;
		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "mScaleFactor[" + mScaleFactor+"] scaleD[" + scaleD +"] scaleI[" + scaleI +"] idealScaleD[" + idealScaleD +"] correction[" + correction +"] finalScaleFactor[" + finalScaleFactor + "]");
		}
		// Snaps the visible overlay to the exact power-of-two scale of the chosen zoom step.
		mMatrix.postScale(correction, correction, detector.getFocusX(), detector.getFocusY());
		mImageView.setImageMatrix(mMatrix);
		return scaleI;
	}

	private void resetScale(){
		mImageView.setVisibility(ImageView.GONE);
		mMiddlePoint = null;
		mScaleFactor = 1;
		mMatrix.reset(); 
		mImageView.setImageBitmap(null);
		// The bitmap is recycled only after the overlay stops referencing it.
		MapUtils.recycleBitmap(mBitmap);
		mBitmap = null;
	}

	private void moveToNewMiddlePoint(int oldZoom, int finalZoom){

		float values[] = new float[9];
		// Matrix values in Android's order: indices 0 and 4 are the scales, 2 and 5 are the
		// translations.
		mMatrix.getValues(values);
		float scaleX=values[0];
		float scaleY=values[4];
		float transX=values[2];
		float transY=values[5];

		int newW ; int newH; int newMidX ; int newMidY;
		float oldMidX; float oldMidY; float w ; float h;

		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: MSCALE_X.." + scaleX);
			Log.d("GaiaGPS", "ScaleGestureDetector: MSCALE_Y.." + scaleY);
			Log.d("GaiaGPS", "ScaleGestureDetector: MTRANS_X.." + transX);
			Log.d("GaiaGPS", "ScaleGestureDetector: MTRANS_Y.." + transY);
		}

		w = getWidth();
		h = getHeight();

		newW = (int)(w*scaleX);
		newH = (int)(h*scaleY);

		oldMidX = w/2f; oldMidY = h/2f;

		// Works out where the view centre ended up under the preview matrix; the distance from the
		// real centre is the pan to apply.
		newMidX = (int) (oldMidX * scaleX + oldMidY * values[1]+ transX );
		newMidY = (int) (oldMidY * scaleY + oldMidY * values[3] + transY);

		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: w.." + w);
			Log.d("GaiaGPS", "ScaleGestureDetector: h.." + h);
			Log.d("GaiaGPS", "ScaleGestureDetector: newW.." + newW);
			Log.d("GaiaGPS", "ScaleGestureDetector: newH.." + newH);

			Log.d("GaiaGPS", "==============");

			Log.d("GaiaGPS", "ScaleGestureDetector: oldMidX.." + oldMidX);
			Log.d("GaiaGPS", "ScaleGestureDetector: oldMidY.." + oldMidY);
			Log.d("GaiaGPS", "ScaleGestureDetector: newMidX.." + newMidX);
			Log.d("GaiaGPS", "ScaleGestureDetector: newMidY.." + newMidY);
		}

		float deltaX =  oldMidX - newMidX ;
		float deltaY =  oldMidY - newMidY ;

		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: deltaX.." + deltaX);
			Log.d("GaiaGPS", "ScaleGestureDetector: deltaY.." + deltaY);
		}

		// Captures the overlay as it looks now, before the component is moved or zoomed.
		Image image = getDrawingCacheImage();
		// The map first returns to the middle point saved at gesture start. After the zoom is set,
		// a simulated press, drag and release from the old centre to the new one pans the map by
		// the preview's shift.
		mMapComponent.moveMap(mMiddlePoint, true);
		if(ApplicationGlobals.sLogV){
			Log.d("GaiaGPS", "ScaleGestureDetector: onScale end called.. currentZoom.."  +  mMapComponent.getZoom()+  " finalZoom.. " + finalZoom);
		}
		mMapComponent.setZoom(finalZoom, false);
		mMapComponent.pointerPressed((int) oldMidX,(int) oldMidY);
		mMapComponent.pointerDragged( newMidX, newMidY);
		mMapComponent.pointerReleased(newMidX, newMidY);

		mMapComponent.drawImageOnScreen(image);	
		// The drawing cache is turned off only after the captured image has been handed to the
		// component.
		mImageView.setDrawingCacheEnabled(false);
		int diff = finalZoom - oldZoom;
		// Zooming out removes every POI place; zooming in keeps them.
		if(diff < 0){
			removeAllPOIs(false);
		}
	}

	private Image getDrawingCacheImage(){
		mImageView.setDrawingCacheEnabled(true);
		// Measuring with UNSPECIFIED and taking the larger of the laid-out and measured sizes
		// gives the overlay a non-zero size. This matters when it has not been laid out yet, so
		// that buildDrawingCache has something to draw.
		mImageView.measure(MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		int w =  Math.max(mImageView.getWidth(), mImageView.getMeasuredWidth());
		int h = Math.max(mImageView.getHeight(), mImageView.getMeasuredHeight());
		mImageView.layout(0, 0, w,h);
		mImageView.buildDrawingCache(true);
		Image image = new Image(mImageView.getDrawingCache());	
		return image;
	}

	private void removeAllPOIs(boolean onlyNonVisible){
		Log.d("GaiaGPS", "Poi search. Removing POIs. onlyNonVisible.. " + onlyNonVisible);
		Place[] existingPlaces ;
		if(onlyNonVisible){
			existingPlaces = mMapComponent.getNonVisiblePlaces();
		}else{
			existingPlaces = mMapComponent.getAllPlaces();
		}
		for(Place place: existingPlaces){
			// Only AbstractPOIPlace instances are removed; other places on the map stay.
			if(place instanceof AbstractPOIPlace){
				mMapComponent.removePlace(place);
			}
		}
	}
}
