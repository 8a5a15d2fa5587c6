/*
 * Renders a popup balloon for a selected map place and returns it as a bitmap. init must be called
 * after inflation to find the child views and to supply the builder used for POI places; all other
 * places use a WaypointPopupBuilder. In getBitmap, the chosen builder fills the heading, text and
 * icon through the setters. A bitmap is produced only when the same place id is requested twice in
 * a row: the first call for a new id returns null, and the repeat call measures, lays out and
 * captures the drawing cache.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;

import java.util.regex.Pattern;

public class BaloonPopupView extends RelativeLayout{

    /**
     * Matches a digit, any character, "web", any character, then "report" or "reports" as whole
     * words, for example "3 web reports".
     */
    private static final Pattern PAGE_WORD_MATCHER = Pattern.compile("\\b[0-9].web.report[s]?\\b");   
    
    protected MapFragment mMapFragment;
    
    protected ImageView mIcon;
    protected TextView mHeading;
    protected TextView mText;
    
    private BaloonPopupBuilder mWaypointPopupBuilder = new WaypointPopupBuilder();
    private BaloonPopupBuilder mBaloonPopupBuilder;
    /**
     * Starts at -1, so the first request for any place counts as a new id.
     */
    private int mLastId = -1;
    
    public BaloonPopupView(Context context) {
        super(context);
    }

    public BaloonPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaloonPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(MapFragment mapFragment, BaloonPopupBuilder baloonPopupBuilder) {
        
        mMapFragment = mapFragment;
        
        mIcon = (ImageView)findViewById(R.id.baloon_icon);
        mHeading = (TextView)findViewById(R.id.baloon_heading);
        mText = (TextView)findViewById(R.id.baloon_text);
        mBaloonPopupBuilder = baloonPopupBuilder;
        setDrawingCacheEnabled(true);
    }
    
    public void hideIcon() {
        this.mIcon.setVisibility(View.GONE);
    }

    public void hideText() {
        this.mText.setVisibility(View.GONE);
    }
    
    public void setIcon(int resourceId) {
        this.mIcon.setVisibility(View.VISIBLE);
        this.mIcon.setImageResource(resourceId);        
    }
    
    public void setHeading(int resourceId) {
        this.mHeading.setText(resourceId);        
    }
    
    public void setHeading(String heading) {
        this.mHeading.setText(heading);        
    }
    
    public void setText(int resourceId) {
        this.mText.setVisibility(View.VISIBLE);
        this.mText.setText(resourceId);
    }
    
    public void setText(String text) {
        this.mText.setVisibility(View.VISIBLE);
        this.mText.setText(text);
        // Sets the minimum line count to the number of newline-separated lines; for example,
        // "a\nb\nc" gives 3.
        this.mText.setMinLines(TextUtils.split(text, "\n").length);        
        // With an empty scheme, each link's target is the matched text itself.
        Linkify.addLinks(this.mText, PAGE_WORD_MATCHER, "");       
    }
    
    public Bitmap getBitmap(Place place) {
        
        Bitmap bitmap = null;
        // The place's type decides which builder fills the balloon.
        if(place instanceof IPOIPlace) {
            mBaloonPopupBuilder.buildBaloon(this, place);
        }
        else {
            mWaypointPopupBuilder.buildBaloon(this, place);
        }
        
        /* No bitmap when the selected place has changed; otherwise
         * rebuild the drawing cache from a fresh measure and layout.
         */
        if (mLastId != place.getId()){
            mLastId = place.getId();
        }
        else {
            // Turning the cache off and on again discards the old cached bitmap, so the new
            // contents are drawn.
            setDrawingCacheEnabled(false);            
            setDrawingCacheEnabled(true);           
            // UNSPECIFIED specs let the measured size come from the content alone, not from any
            // parent constraints.
            this.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0 , MeasureSpec.UNSPECIFIED));
            // Taking the larger of the current and measured sizes keeps the layout from shrinking
            // below the size the view already has.
            int width = Math.max(getWidth(), getMeasuredWidth());
            int height = Math.max(getHeight(), getMeasuredHeight());
                        
            this.layout(0, 0, width, height);         
            this.buildDrawingCache(true);
            // Returns the view's own cache bitmap, which the next rebuild discards.
            bitmap = getDrawingCache(); 
        }
        return bitmap;
    }
    
    /**
     * Fills a balloon's heading, text and icon for one place before it is rendered.
     */
    public interface BaloonPopupBuilder {
        public void buildBaloon(BaloonPopupView popupView, Place place);
    }
}
