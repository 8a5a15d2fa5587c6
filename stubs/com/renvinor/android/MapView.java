// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.renvinor.BasicMapComponent;
import com.renvinor.components.WgsPoint;
import com.renvinor.listeners.MapListener;

/** The view showing a map component; touch and keys go to the component. */
public class MapView extends View implements MapListener {
    private BasicMapComponent component;

    public MapView(Context context, BasicMapComponent component) {
        super(context);
        this.component = component;
        component.setMapListener(this);
        setFocusable(true);
    }

    public void clean() {
        if (component != null && component.getMapListener() == this) {
            component.setMapListener(null);
        }
        component = null;
    }

    protected void onDraw(Canvas canvas) {
        if (component != null) {
            component.paint(canvas);
        }
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (component != null && w > 0 && h > 0) {
            component.resize(w, h);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (component != null && component.getControlKeysHandler() != null
                && component.getControlKeysHandler().keyPressed(component, keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (component == null) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            component.pointerPressed(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            component.pointerDragged(x, y);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            component.pointerReleased(x, y);
            break;
        default:
            break;
        }
        return true;
    }

    public void needRepaint(boolean mapIsComplete) {
        postInvalidate();
    }

    public void mapMoved() {
    }

    public void mapClicked(WgsPoint point) {
    }

    public void mapLongClicked(WgsPoint point) {
    }
}
