/*
 * Base for map overlay panels built on a FrameLayout. A subclass supplies a preference key, its
 * own view lookup and an update routine, while this class wires the close button and holds the map
 * fragment. Callers must run init(MapFragment) after the layout is inflated and before updateInfo,
 * because subclasses read the fragment through getMapFragment.
 */
package com.dalsatix.android.gaiagps.lite.maps.view.infopanels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;
import com.dalsatix.android.gaiagps.lite.util.UIUtils;

public abstract class AbstractInfoPanel extends FrameLayout {

    // Instance Variables
    private MapFragment mMapFragment;

    // Abstract Methods
    protected abstract String getPrefKey();
    protected abstract void init();
    public abstract void updateInfo(Object...params);

    public AbstractInfoPanel(Context context) {
        super(context);
    }

    public AbstractInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(MapFragment mapFragment) {
        // Stored before the subclass init, so anything that init calls can already reach the
        // fragment.
        mMapFragment = mapFragment;
        init();
        // The inflated layout must contain a btn_close view, because the listener is set on the
        // result without a check.
        ImageButton closeBtn = (ImageButton)findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
    }

    protected void hidePanel() {
        UIUtils.showHidePanel(AbstractInfoPanel.this, getPrefKey(), false,
                true, true, mMapFragment);
        mMapFragment.sendHidePanelsMsg(false);
    }

    protected MapFragment getMapFragment() {
        return mMapFragment;
    }
}
