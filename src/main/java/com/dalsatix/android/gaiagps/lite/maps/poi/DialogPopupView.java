/*
 * Fills and shows the detail popup for a map place: a heading, an optional icon, linkified text
 * and an HTML snippet in a web view with a progress spinner. init must run after the layout's
 * children exist and before any setter, because it looks up every child view. populateDialog hands
 * the view to a builder, which then calls the setters. Points of interest go to the builder given
 * to init, and every other place goes to a WaypointPopupBuilder. setSnippet and the web view
 * client share the progress bar and web view, so the spinner shows until a page finishes loading.
 */
package com.dalsatix.android.gaiagps.lite.maps.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvinor.components.Place;
import com.dalsatix.android.gaiagps.lite.R;

import java.util.regex.Pattern;

public class DialogPopupView extends RelativeLayout {

	/**
	 * Matches a digit, any character, "web", any character, then "report" or "reports", such as "1
	 * web report" or "3 web reports".
	 */
	private static final Pattern PAGE_WORD_MATCHER = Pattern.compile("\\b[0-9].web.report[s]?\\b");

	protected ProgressBar mProgressBar;
	protected TextView mText;	
	protected WebView mWebView;		
	protected TextView mHeading;
	protected ImageView mIcon;
	protected Activity mActivity;
	private DialogPopupBuilder mDialogPopupBuilder;
	/**
	 * Fallback builder, used by populateDialog for places that do not implement IPOIPlace.
	 */
	private DialogPopupBuilder mWaypointPopupBuilder = new WaypointPopupBuilder();
	private int mLastId = -1;
	
	public DialogPopupView(Context context) {
		super(context);
	}

	public DialogPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(final Activity a, DialogPopupBuilder dialogPopupBuilder) {
		mActivity = a;
		mIcon = (ImageView) findViewById(R.id.baloon_icon);
		mIcon.setVisibility(GONE);
		mHeading = (TextView)findViewById(R.id.baloon_heading);
		mText = (TextView)findViewById(R.id.baloon_text);
		// Link taps in the text are handled here so that a tapped URL opens in another activity as
		// a new task.
		mText.setMovementMethod(new LinkMovementMethod()
		{
	        @Override
	        public boolean onTouchEvent(TextView widget,
                                     Spannable buffer, MotionEvent event)
	        {
	        	Log.d("GaiaGPS", "buffer clicked.. "+buffer);
	            int action = event.getAction();

	            if (action == MotionEvent.ACTION_UP ||
	                action == MotionEvent.ACTION_DOWN) {
	                int x = (int) event.getX();
	                int y = (int) event.getY();

	                // Touch coordinates are relative to the view, and removing padding and adding
	                // scroll turns them into layout coordinates; for example, a tap at x=50 with
	                // 10 px left padding and no scroll maps to layout x=40.
	                x -= widget.getTotalPaddingLeft();
	                y -= widget.getTotalPaddingTop();

	                x += widget.getScrollX();
	                y += widget.getScrollY();

	                Layout layout = widget.getLayout();
	                int line = layout.getLineForVertical(y);
	                int off = layout.getOffsetForHorizontal(line, x);

	                // Finds the spans covering the character offset under the finger; an empty
	                // array means the tap missed every link.
	                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

	                // Only the up event opens the link; a down event over a link falls through to
	                // the base class.
	                if (link.length != 0 && action == MotionEvent.ACTION_UP) {
	                    Uri uri = Uri.parse(link[0].getURL());           
	                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    // Tells the browser which application sent the link, by package name.
	                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, mActivity.getPackageName());
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    mActivity.startActivity(intent);
	                    return true;
	                }
	            }

	            // Taps outside links, and events other than up and down, keep the default link
	            // handling.
	            return super.onTouchEvent(widget, buffer, event);
	        }
		});
		mWebView = (WebView)findViewById(R.id.dialog_snippet);
		 mWebView.setWebViewClient(new WebViewClient() {
			    @Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
			        Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse(url));
			        a.startActivity(i);
			        return true;
			    }
			    
				@Override
				public void onPageFinished(WebView view, String url) {
					mWebView.setVisibility(VISIBLE);
					mProgressBar.setVisibility(GONE);
				}
			});
		 // mProgressBar is assigned after the client above is set, but the client only reads it
		 // when a page finishes, so it is in place by then.
		 mProgressBar = (ProgressBar)findViewById(R.id.progress_circular);

		mDialogPopupBuilder = dialogPopupBuilder;
	}
	
	public void hideIcon() {
		mIcon.setVisibility(GONE);			
	}

	public void hideText() {
		mText.setVisibility(GONE);			
	}
	
	public void setIcon(final int resourceId) {
		mIcon.setVisibility(VISIBLE);			
		mIcon.setImageResource(resourceId);			
	}
	
	public void setHeading(final int resourceId) {
		mHeading.setText(resourceId);			
	}
	
	public void setHeading(final String title) {
		mHeading.setText(title);			
	}

	public void setText(final int resourceId) {
		mText.setVisibility(VISIBLE);			
		mText.setText(resourceId);			
	}
	
	public void setText(final String text) {
		mText.setVisibility(VISIBLE);			
		mText.setText(text);			
		// The minimum line count equals the number of newline-separated pieces, so multi-line text
		// is not cut short; for example, "a\nb\nc" gives 3, and an empty string gives 0.
		mText.setMinLines(TextUtils.split(text, "\n").length);
		Linkify.addLinks(mText,PAGE_WORD_MATCHER,"");
		Linkify.addLinks(mText, Linkify.WEB_URLS);
	}

	public void setSnippet(final String snippet) {
		// The spinner stays visible and the web view hidden until onPageFinished swaps them.
		mProgressBar.setVisibility(VISIBLE);
		mWebView.setVisibility(INVISIBLE);
		mWebView.setBackgroundColor(0x00000000);// transparent
		mWebView.setBackgroundDrawable(null); //to not overdraw
		//post something to the message queue to give a chance for the background color to update.
		mWebView.postDelayed( new Runnable() { 
			@Override
			public void run() {
				mWebView.loadData(snippet, "text/html", "utf-8");
			} 
		}, 1000);
	}

	public void populateDialog(final Place place) {
		// Places implementing IPOIPlace get the builder supplied to init; everything else gets the
		// waypoint builder.
		if(place instanceof IPOIPlace) {
			mDialogPopupBuilder.buildDialog(this, place);			
		} else {
			mWaypointPopupBuilder.buildDialog(this, place);
		}
	}

	/**
	 * Implemented by popup builders that fill a DialogPopupView from a place through its setters.
	 */
	public interface DialogPopupBuilder {
		public void buildDialog(final DialogPopupView popup, final Place p);
	}
	
}
