// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.controls;

import android.view.KeyEvent;
import com.renvinor.BasicMapComponent;

/** D-pad keys pan the map; the centre key zooms in. */
public class AndroidKeysHandler {
    private static final int STEP = 32;

    public boolean keyPressed(BasicMapComponent component, int keyCode) {
        int w = component.getWidth() / 2;
        int h = component.getHeight() / 2;
        int dx = 0;
        int dy = 0;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT: dx = -STEP; break;
        case KeyEvent.KEYCODE_DPAD_RIGHT: dx = STEP; break;
        case KeyEvent.KEYCODE_DPAD_UP: dy = -STEP; break;
        case KeyEvent.KEYCODE_DPAD_DOWN: dy = STEP; break;
        case KeyEvent.KEYCODE_DPAD_CENTER: component.zoomIn(); return true;
        default: return false;
        }
        component.panMap(dx, dy);
        return true;
    }
}
