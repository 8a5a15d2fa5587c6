/*
 * Interprets raw touch events on the map view to drive a tap-count state machine, to show and
 * later hide on-screen controls, to turn off location tracking when the map is dragged, and
 * optionally to track drag and pinch gestures. onTouch runs for each event; each ACTION_UP
 * advances mMode and schedules a delayed tap-timeout message on TouchHandler, so taps that arrive
 * within the delay accumulate into a double or triple tap. When the delay passes, the handler
 * zooms in for a double tap or out for a triple tap around the point last reported through
 * mapClicked, then resets mMode. mapClicked sets the zoom target and mapMoved clears it.
 */
package com.dalsatix.android.gaiagps.lite.maps.fragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvinor.BasicMapComponent;
import com.renvinor.components.WgsPoint;
import com.renvinor.components.ZoomRange;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;
import com.dalsatix.android.gaiagps.lite.util.apachecommon.MethodUtils;

class MapTouchListener implements View.OnTouchListener {
	
	/**
	 * getAction() carries the pointer index above the low byte, so handleMultiTouch masks it with
	 * this value before comparing against the pointer down and up codes.
	 */
	private static final int ACTION_MASK = 0x000000ff;
	private static final int ACTION_POINTER_DOWN = 5;
	private static final int ACTION_POINTER_UP = 6;
	
	/**
	 * Tap-count states for mMode, advanced on each ACTION_UP and reset to MODE_DEFAULT whenever
	 * TouchHandler handles any message.
	 */
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_TAP_ONE = 1;
	private static final int MODE_TAP_DOUBLE = 2;
	private static final int MODE_TAP_TRIPLE = 3;
	
	/**
	 * States for handleMultiTouch: DRAG after the first finger goes down, ZOOM after a second
	 * finger lands more than 10 px from the first.
	 */
	private static final int MODE_MULTITOUCH_DEFAULT = 0;
	private static final int MODE_MULTITOUCH_DRAG = 1;
	private static final int MODE_MULTITOUCH_ZOOM = 2;
	// delay used to group consecutive taps
	private static final int TAP_TIMEOUT = 350;
	
	private static final double ZOOM_SENSITIVITY = 1.3;
	private static final double ZOOM_LOG_BASE_INV = 1.0 / Math.log(1.5384615384615383); 
	
	private MapFragment mMapFragment;
	private TouchHandler mTouchHandler;
	/**
	 * Read from ViewConfiguration at construction; each ACTION_UP restarts this delay before the
	 * zoom controls, tracking buttons and panel handles are hidden.
	 */
	private long mZoomTimeout;
	
	private int mMode;
	/**
	 * Position of the last ACTION_DOWN or of the last move that passed the 2 px threshold.
	 */
	private float mLastX;
	private float mLastY;
	
	private boolean mSupportMultiTouch;
	private int mMultiTouchMode;
	/**
	 * mMatrix holds the current gesture transform; mSavedMatrix snapshots it at gesture start, so
	 * each move rebuilds from the snapshot instead of compounding.
	 */
	private Matrix mMatrix;
	private Matrix mSavedMatrix;
	private PointF mStartPoint;
	private PointF mMiddlePoint;
	/**
	 * Finger spacing when the second pointer went down, used as the divisor for the pinch scale in
	 * ACTION_MOVE.
	 */
	private float mOldDistance;
	
	MapTouchListener(MapFragment mapFragment) {
		mZoomTimeout = ViewConfiguration.getZoomControlsTimeout();
		mMode = MODE_DEFAULT;
		mMultiTouchMode = MODE_MULTITOUCH_DEFAULT;
		mMapFragment = mapFragment;
		mTouchHandler = new TouchHandler();
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		mStartPoint = new PointF();
		mMiddlePoint = new PointF();
		mOldDistance = 1f;
		mSupportMultiTouch = false;
		
	    mMatrix.setTranslate(1f, 1f);
	}
	
	public boolean onTouch(View view, MotionEvent event) {
		final MapFragment mapFragment = mMapFragment;
		final TouchHandler touchHandler = mTouchHandler;
		
		// The action is not masked here, so secondary-pointer down and up codes fall to default
		// and are seen only by handleMultiTouch.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mLastX = event.getX();
			mLastY = event.getY();
			// Any touch reveals the controls; the ACTION_UP branch schedules their hiding.
			mapFragment.setZoomControlsVisible(true);
			mapFragment.setTrackingButtonsVisible(true);
			mapFragment.showHidePanelHandles();
			break;
		}
		case MotionEvent.ACTION_UP: {			
			// Removing both pending messages first means a tap within TAP_TIMEOUT of the previous
			// one extends the sequence instead of being resolved alone, and the hide timer
			// restarts from this release.
			touchHandler.removeMessages(TouchHandler.MESSAGE_TAP_TIMEOUT);
			touchHandler.removeMessages(TouchHandler.MESSAGE_ZOOM_TIMEOUT);
			
			// Example: two releases within the delay go DEFAULT to TAP_ONE to TAP_DOUBLE, and when
			// the tap timeout then fires the map zooms in; a fourth release from TAP_TRIPLE wraps
			// to DEFAULT.
			switch (mMode) {
				case MODE_DEFAULT: {
					mMode = MODE_TAP_ONE;
					break;
				}
				case MODE_TAP_ONE: {
					mMode = MODE_TAP_DOUBLE;
					break;
				}					
				case MODE_TAP_DOUBLE: {			
					mMode = MODE_TAP_TRIPLE;
					break;
				}
				default: {
					mMode = MODE_DEFAULT;
					break;
				}
			}

			touchHandler.sendMessageDelayed(touchHandler.obtainMessage(TouchHandler.MESSAGE_TAP_TIMEOUT), TAP_TIMEOUT);
			touchHandler.sendMessageDelayed(touchHandler.obtainMessage(TouchHandler.MESSAGE_ZOOM_TIMEOUT), mZoomTimeout);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final float x = event.getX();
			final float y = event.getY();
			final float diffX = Math.abs(x - mLastX);
			final float diffY = Math.abs(y - mLastY);
			
			// Only moves over 2 px on either axis count, which filters jitter; while the map is
			// centred on the user's location, such a move schedules tracking to be turned off
			// after TAP_TIMEOUT. The stored position is updated so the threshold is measured
			// between successive counted moves.
			if (diffX > 2f || diffY > 2f) {
				if (mapFragment.isCenterMyLocation()) {
					touchHandler.sendMessageDelayed(touchHandler.obtainMessage(TouchHandler.MESSAGE_TRACKING_OFF), TAP_TIMEOUT);
				}
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {	
			// hide controls right away and drop the pending zoom timeout
			mapFragment.setZoomControlsVisible(false);
			mapFragment.setTrackingButtonsVisible(false);
			mapFragment.hidePanelHandles();
			touchHandler.removeMessages(TouchHandler.MESSAGE_ZOOM_TIMEOUT);
			break;
		}
		default:
			break;
		
		}
		// Returning false lets the view keep processing the event; handleMultiTouch runs only when
		// mSupportMultiTouch is set.
		return mSupportMultiTouch ? handleMultiTouch(event) : false;
	}
	
	/**
	 * Records the point that a later double or triple tap zooms around.
	 */
	public void mapClicked(final WgsPoint wgsPoint) {
		mTouchHandler.setLastClickedPoint(wgsPoint);
	}
	
	/**
	 * Clearing the point makes the next tap timeout skip zooming until mapClicked is called again.
	 */
	public void mapMoved() {
		mTouchHandler.setLastClickedPoint(null);
	}
	
	/**
	 * Tracks drag and pinch gestures; releasing a pinch zooms the map one level in or out.
	 */
	private boolean handleMultiTouch(MotionEvent motionEvent) {
		// Pointer-indexed reads go through WrapMotionEvent, which calls them reflectively and
		// returns defaults if the call fails.
		WrapMotionEvent event = new WrapMotionEvent(motionEvent);
		switch (event.getAction() & ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				mSavedMatrix.set(mMatrix);
				mStartPoint.set(event.getX(), event.getY());
				mMultiTouchMode = MODE_MULTITOUCH_DRAG;
				break;
			}
			case ACTION_POINTER_DOWN: {				
				// A second finger closer than 10 px is ignored, and drag mode stays in place.
				mOldDistance = spacing(event);
				if (mOldDistance > 10f) {
					mSavedMatrix.set(mMatrix);
					midPoint(mMiddlePoint, event);
					mMultiTouchMode = MODE_MULTITOUCH_ZOOM;
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				mMultiTouchMode = MODE_MULTITOUCH_DEFAULT;
				break;
			}
			// When one of two fingers lifts, the pinch ends and only the sign of the x-scale
			// change counts: growth zooms in one level, and no growth or shrinkage zooms out one
			// level. Example: saved scale 1.0 and current 1.4 give scaleDiff 0.4 and zoomIn(1);
			// scaleFactor truncates 0.4 to 0, is raised to 1 and is only logged.
			case ACTION_POINTER_UP: {
				mMultiTouchMode = MODE_MULTITOUCH_DEFAULT;
				
				float[] floatArrayTemp = new float[9];
				
				mSavedMatrix.getValues(floatArrayTemp);
				final float scaleXOld = floatArrayTemp[0];
				floatArrayTemp = new float[9];
				
				mMatrix.getValues(floatArrayTemp);
				final float scaleX = floatArrayTemp[0];	
				final float scaleDiff = scaleX - scaleXOld;
				int scaleFactor = (int)Math.abs(scaleDiff);
				
				if (scaleFactor == 0) {
					scaleFactor = 1;
				}
				
				MapFragment mapFragment = mMapFragment;
				if (scaleDiff > 0) {
					mapFragment.zoomIn(1);
				} else {
					mapFragment.zoomOut(1);
				}
				
				if (ApplicationGlobals.sLogV) {
					Log.v("GaiaGPS", "Multitouch: scaleDiff X = " + scaleDiff);
					Log.v("GaiaGPS", "Multitouch: scaleFactor = " + scaleFactor);
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mMultiTouchMode == MODE_MULTITOUCH_DRAG) {
					// Rebuilding from the snapshot keeps the transform equal to the total offset
					// from mStartPoint rather than a sum of per-event deltas.
					mMatrix.set(mSavedMatrix);
					mMatrix.postTranslate(event.getX() - mStartPoint.x, event.getY() - mStartPoint.y);
				} else if (mMultiTouchMode == MODE_MULTITOUCH_ZOOM) {
					float newDistance = spacing(event);
					if (newDistance > 10f) {
						mMatrix.set(mSavedMatrix);
						// Example: fingers 100 px apart at the start and 150 px apart now give a
						// scale of 1.5 about the stored midpoint.
						float scaleFactor = newDistance / mOldDistance;
						mMatrix.postScale(scaleFactor, scaleFactor, mMiddlePoint.x, mMiddlePoint.y);
					}
					return true;
				}
				break;
			}
			default: {
				break;
			}
		}		
		return false;
	}

	/**
	 * Euclidean distance between the first two pointers; called only after a second pointer has
	 * gone down.
	 */
	private float spacing(WrapMotionEvent event) {
		float distanceX = event.getX(0) - event.getX(1);
		float distanceY = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(distanceX * distanceX + distanceY * distanceY);
	}
	
	/**
	 * Averages the first two pointers' coordinates and writes the result into the given PointF.
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * A Handler created without a Looper argument binds to the creating thread's looper, so the
	 * delayed tap, hide and tracking-off messages run on that thread.
	 */
	private class TouchHandler extends Handler {
		private static final int MESSAGE_TAP_TIMEOUT = 0;
		private static final int MESSAGE_ZOOM_TIMEOUT = 1;
		private static final int MESSAGE_TRACKING_OFF = 2;
		private WgsPoint mLastClickedPoint;
		
		@Override
		public void handleMessage(Message msg) {
			final MapFragment mapFragment = mMapFragment;
			// Once the fragment has no activity, all pending messages are dropped and nothing acts
			// on the detached fragment.
			if (mapFragment == null || mapFragment.getActivity() == null) {
				removeCallbacksAndMessages(null);
				return;
			}
			BasicMapComponent mapComponent = mapFragment.getMapComponent();
			switch (msg.what) {
				case MESSAGE_TAP_TIMEOUT: {
					// Without a map component or a clicked point, the tap sequence is discarded;
					// mMode is still reset below.
					if (mapComponent != null && mLastClickedPoint != null) {
						switch (mMode) {
							case MODE_TAP_DOUBLE: {
								ZoomRange zoomRange = mapComponent.getZoomRange();
								int currentZoom = mapComponent.getZoom();
								
								// At maximum zoom a toast is shown instead of zooming; the
								// triple-tap case does the same at minimum zoom.
								if (zoomRange.getMaxZoom() != currentZoom) {
									mapFragment.zoomInToPoint(mLastClickedPoint, 1);
								} else {
									UIUtils.showDefaultToast(mapFragment.getActivity().getBaseContext(), R.string.toast_max_zoom, false);
								}
								break;
							}
							case MODE_TAP_TRIPLE: {
								ZoomRange zoomRange = mapComponent.getZoomRange();
								int currentZoom = mapComponent.getZoom();
								
								if (zoomRange.getMinZoom() != currentZoom) {
									mapFragment.zoomOutToPoint(mLastClickedPoint, 1);
								} else {
									UIUtils.showDefaultToast(mapFragment.getActivity().getBaseContext(), R.string.toast_min_zoom, false);
								}
								break;
							}
							default:
								break;
						}
					}
					break;
				}
				case MESSAGE_ZOOM_TIMEOUT: {
					mapFragment.setZoomControlsVisible(false);
					mapFragment.setTrackingButtonsVisible(false);
					mapFragment.hidePanelHandles();
					removeMessages(MESSAGE_ZOOM_TIMEOUT);
					break;
				}
				case MESSAGE_TRACKING_OFF: {
					mapFragment.setTrackingOff();
					break;
				}
				default:
					break;
			}
			// Resetting after every message, including the hide and tracking-off ones, means any
			// of them ends the current tap sequence.
			mMode = MODE_DEFAULT;
		}

		public void setLastClickedPoint(WgsPoint lastClickedPoint) {
			this.mLastClickedPoint = lastClickedPoint;
		}
	}	
	
	/**
	 * Calls MotionEvent's pointer-indexed methods by reflection, so they are resolved at run time;
	 * any failure is caught and a default value returned.
	 */
	private class WrapMotionEvent {
		protected MotionEvent event;

		protected WrapMotionEvent(MotionEvent event) {
		    this.event = event; 
		}

		public int getAction() {
		    return event.getAction();
		}

		public float getX() {
		    return event.getX();
		}

		/**
		 * Returns 0 if the reflective call throws.
		 */
		public float getX(int pointerIndex) {
		    float result = 0f;
		    try {
		    	result = (Float) MethodUtils.invokeMethod(event, "getX", new Object[]{Integer.valueOf(pointerIndex)});
		    } catch (Exception e) {
		    	
		    }
		    return result;
		}

		public float getY() {
		    return event.getY();
		}

		public float getY(int pointerIndex) {
			float result = 0f;
		    try {
		    	result = (Float) MethodUtils.invokeMethod(event, "getY", new Object[]{Integer.valueOf(pointerIndex)});
		    } catch (Exception e) {
		    	
		    }
		    return result;
		}

		/**
		 * Defaults to one pointer if the reflective call throws.
		 */
		public int getPointerCount() {
			int result = 1;
			try {
				result = (Integer) MethodUtils.invokeMethod(event, "getPointerCount", null);
			} catch (Exception e) {
				
			}
			return result;
		}

		public int getPointerId(int pointerIndex) {
			int result = 1;
			try {
				result = (Integer) MethodUtils.invokeMethod(event, "getPointerId", new Object[]{Integer.valueOf(pointerIndex)});
			} catch (Exception e) {
				
			}	
			return result;
		}

		private void verifyPointerIndex(int pointerIndex) {
		    if (pointerIndex > 0) {
		        throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
		    }   
		}   
	}	
}
