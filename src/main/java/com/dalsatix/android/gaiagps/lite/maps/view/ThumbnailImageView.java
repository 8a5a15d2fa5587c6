/*
 * Shows a bitmap that can be panned by dragging, drawing the part of it that fits the view.
 * setThumbnailImage copies the given bitmap into a new one at least as large as the view and
 * recycles the input. The view's current size becomes the viewport, so that call needs a laid-out
 * view. Touch moves store the finger delta since the last event; onDraw applies it to the scroll
 * offset, clamps the offset to the image, draws that window and clears the delta. After
 * cleanThumbnailBitmap, onDraw draws nothing.
 */
package com.dalsatix.android.gaiagps.lite.maps.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ThumbnailImageView extends View {

    private Bitmap mThumbnailImage;

    /**
     * Destination rectangle on the view; onDraw narrows and centers it on any axis where the image
     * is smaller than the view.
     */
    private Rect mDisplayRect = null;
    /**
     * Source window into the bitmap, rebuilt on each draw from the clamped scroll offset.
     */
    private Rect mScrollRect = null;

    private int mScrollRectX = 0;
    private int mScrollRectY = 0;

    /**
     * Pending pan from the latest move, consumed and reset to zero by onDraw.
     */
    private float mScrollByX = 0;
    private float mScrollByY = 0;

    /**
     * Raw screen position of the previous touch event, so each move yields only the increment
     * since then.
     */
    private float mStartX = 0;
    private float mStartY = 0;

    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;

    public ThumbnailImageView(Context context) {
        super(context);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mStartX = event.getRawX();
            mStartY = event.getRawY();
            break;
        case MotionEvent.ACTION_UP:
            break;
        case MotionEvent.ACTION_MOVE:
            float moveX = event.getRawX();
            float moveY = event.getRawY();
            // Delta since the previous event. For example, moving from x 100 to 130 gives +30, and
            // onDraw then shifts the window 30 px left in the image, so the content follows the
            // finger.
            mScrollByX = moveX - mStartX;
            mScrollByY = moveY - mStartY;
            mStartX = moveX;
            mStartY = moveY;
            invalidate();
            break;

        default:

            break;
        }
        try {
            Thread.sleep(32);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returning true consumes the down event, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mThumbnailImage != null && !mThumbnailImage.isRecycled()) {
            int scrollXVal = mScrollRectX;
            int scrollYVal = mScrollRectY;
            scrollXVal = scrollXVal - (int) mScrollByX;
            scrollYVal = scrollYVal - (int) mScrollByY;
            int thumbNailImageWidth = mThumbnailImage.getWidth();
            int thumbNailImageHeight = mThumbnailImage.getHeight();
            // Centers the image on an axis where it is narrower than the view; for example,
            // display 480 and image 400 give left 40 and right 440.
            if (mDisplayRect.width() > thumbNailImageWidth) {
                mDisplayRect.left = (mDisplayWidth - thumbNailImageWidth) / 2;
                mDisplayRect.right = mDisplayRect.left + thumbNailImageWidth;
            }

            if (mDisplayRect.height() > thumbNailImageHeight) {
                mDisplayRect.top = (mDisplayHeight - thumbNailImageHeight) / 2;
                mDisplayRect.bottom = mDisplayRect.top + thumbNailImageHeight;

            }

            // Clamps the window into the range 0 to image size minus display size; for example,
            // image 800 and display 480 allow x from 0 to 320.
            if (scrollXVal < 0) {
                scrollXVal = 0;
            } else {
                if (scrollXVal > thumbNailImageWidth - mDisplayWidth) {
                    scrollXVal = thumbNailImageWidth - mDisplayWidth;
                }
            }

            if (scrollYVal < 0) {
                scrollYVal = 0;
            } else {
                if (scrollYVal > thumbNailImageHeight - mDisplayHeight) {
                    scrollYVal = thumbNailImageHeight - mDisplayHeight;
                }
            }
            mScrollRect.set(scrollXVal, scrollYVal, mDisplayWidth + scrollXVal,
                    mDisplayHeight + scrollYVal);
            Paint paint = new Paint();
            canvas.drawBitmap(mThumbnailImage, mScrollRect, mDisplayRect, paint);
            // The clamped offset is saved, so dragging past an edge does not build up hidden
            // overscroll.
            mScrollRectX = scrollXVal;
            mScrollRectY = scrollYVal;
            mScrollByX = 0;
            mScrollByY = 0;
        }
    }

    public void moveToCenter() {
        if (mThumbnailImage != null && !mThumbnailImage.isRecycled()) {
            int thumbNailImageWidth = mThumbnailImage.getWidth();
            int thumbNailImageHeight = mThumbnailImage.getHeight();
            // Offset that centers the viewport; for example, an 800-wide image on a 480-wide view
            // gives 160. It takes effect on the next draw.
            mScrollRectX = (thumbNailImageWidth - mDisplayWidth) / 2;
            mScrollRectY = (thumbNailImageHeight - mDisplayHeight) / 2;
        }
    }

    public void cleanThumbnailBitmap() {
        if (mThumbnailImage != null) {
            // The field is nulled after recycling so onDraw and moveToCenter skip the freed
            // bitmap.
            mThumbnailImage.recycle();
            mThumbnailImage = null;
        }
    }

    private void initDisplay(Context context) {
        mDisplayWidth = this.getWidth();
        mDisplayHeight = this.getHeight();
        // Both rectangles start equal to the whole view.
        mDisplayRect = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
        mScrollRect = new Rect(0, 0, mDisplayWidth, mDisplayHeight);
    }

    public Bitmap getThumbnailImage() {
        return mThumbnailImage;
    }

    /**
     * A narrower image is padded to the view width and centered horizontally; a shorter image is
     * padded at the bottom and stays at the top. For example, a 300-wide image on a 480-wide view
     * is drawn at x 90 into a 480-wide bitmap. The copy is ARGB_4444, and the passed bitmap is
     * recycled, so callers must not use it afterwards.
     */
    public void setThumbnailImage(Context context, Bitmap thumbnailImage) {
        initDisplay(context);
        int thumbnailWidth = thumbnailImage.getWidth();
        int thumbnailHeight = thumbnailImage.getHeight();

        int srcX = 0;
        int srcY = 0;
        if (thumbnailWidth < mDisplayWidth) {
            srcX = (mDisplayWidth - thumbnailWidth) / 2;
            thumbnailWidth = mDisplayWidth;
        }

        if (thumbnailHeight < mDisplayHeight) {
            srcY = 0;
            thumbnailHeight = mDisplayHeight;
        }

        Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight,
                Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(thumbnailImage, srcX, srcY, new Paint());
        mThumbnailImage = bitmap;
        thumbnailImage.recycle();

    }

}
