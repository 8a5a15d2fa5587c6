/*
 * Builds the title bar by inflating its layout into itself, looking up every child once in the
 * constructor and setting each part's visibility from the XML attributes. After that, callers take
 * the buttons through the getters to attach their own listeners, and change the title and
 * description. showProgressBar depends on the refresh flag read at construction: it decides
 * whether the refresh button may come back once progress ends. Home and help are shown by default;
 * the logo and refresh are hidden by default.
 */
package com.dalsatix.android.gaiagps.lite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsatix.android.gaiagps.lite.R;

/**
 * Title bar of the phone screens (layout panel_title_bar): home, logo or title with a description,
 * refresh with its progress indicator, up to three image buttons and help. The TitleBarAttribs
 * attributes choose which parts show and the images of buttons 1-3; a button without an image
 * stays hidden.
 */
public class TitleBarView extends LinearLayout {

    private View mButtonHome;
    private View mButtonHelp;
    private View mButtonRefresh;
    private View mRefreshSeparator;
    private View mRefreshProgress;
    private ImageButton mButton1;
    private ImageButton mButton2;
    private ImageButton mButton3;
    private View mTitleView;
    private TextView mTitleText;
    private TextView mTitleDesc;
    /**
     * Kept after construction because showProgressBar must not bring back a refresh button that
     * the attributes left out.
     */
    private boolean mShowRefresh;

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated views become children of this LinearLayout, so this has to run before the
        // findViewById lookups below.
        inflate(context, R.layout.panel_title_bar, this);

        mButtonHome = findViewById(R.id.btn_home);
        mButtonHelp = findViewById(R.id.btn_help1);
        mButtonRefresh = findViewById(R.id.btn_refresh);
        mRefreshSeparator = findViewById(R.id.sep_refresh);
        mRefreshProgress = findViewById(R.id.title_refresh_progress);
        mButton1 = (ImageButton) findViewById(R.id.btn_1);
        mButton2 = (ImageButton) findViewById(R.id.btn_2);
        mButton3 = (ImageButton) findViewById(R.id.btn_3);
        mTitleView = findViewById(R.id.title_view);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mTitleDesc = (TextView) findViewById(R.id.title_desc);

        // Boolean attributes that are not set fall back to the defaults given here, and unset
        // button images read as 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBarAttribs);
        boolean showHome = a.getBoolean(R.styleable.TitleBarAttribs_show_home, true);
        boolean showHelp = a.getBoolean(R.styleable.TitleBarAttribs_show_help, true);
        boolean showLogo = a.getBoolean(R.styleable.TitleBarAttribs_show_logo, false);
        mShowRefresh = a.getBoolean(R.styleable.TitleBarAttribs_show_refresh, false);
        setupButton(mButton1, findViewById(R.id.sep_1), a.getResourceId(R.styleable.TitleBarAttribs_btn_1_src, 0));
        setupButton(mButton2, findViewById(R.id.sep_2), a.getResourceId(R.styleable.TitleBarAttribs_btn_2_src, 0));
        setupButton(mButton3, findViewById(R.id.sep_3), a.getResourceId(R.styleable.TitleBarAttribs_btn_3_src, 0));
        // All attribute values have been read at this point, so the array can go back to its pool;
        // nothing may read from it afterwards.
        a.recycle();

        show(mButtonHome, showHome);
        show(findViewById(R.id.sep_home), showHome);
        show(mButtonHelp, showHelp);
        show(findViewById(R.id.sep_help), showHelp);
        show(findViewById(R.id.title_logo), showLogo);
        // Logo and title text are mutually exclusive: show_logo=true hides the text.
        show(mTitleText, !showLogo);
        show(mButtonRefresh, mShowRefresh);
        show(mRefreshSeparator, mShowRefresh);
        // The progress indicator and the description start hidden; showProgressBar and
        // setTitleDescription reveal them.
        show(mRefreshProgress, false);
        show(mTitleDesc, false);
    }

    private static void setupButton(ImageButton button, View separator, int imageResId) {
        // 0 means no image was given, so the button and its separator both go GONE; for example,
        // leaving btn_3_src unset hides btn_3 and sep_3.
        if (imageResId != 0)
            button.setImageResource(imageResId);
        show(button, imageResId != 0);
        show(separator, imageResId != 0);
    }

    private static void show(View view, boolean visible) {
        // GONE rather than INVISIBLE, so hidden parts take up no room in the bar.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getButtonHome() {
        return mButtonHome;
    }

    public View getButtonHelp() {
        return mButtonHelp;
    }

    public View getButtonRefresh() {
        return mButtonRefresh;
    }

    public View getButton1() {
        return mButton1;
    }

    public View getButton2() {
        return mButton2;
    }

    public View getButton3() {
        return mButton3;
    }

    public View getTitleView() {
        return mTitleView;
    }

    public void setTitle(int resId) {
        mTitleText.setText(resId);
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void setTitleDescription(String description) {
        // Setting a description also reveals it; hideDescription hides it but keeps the text.
        mTitleDesc.setText(description);
        show(mTitleDesc, true);
    }

    public void hideDescription() {
        show(mTitleDesc, false);
    }

    /** While busy the refresh button gives way to the progress indicator. */
    public void showProgressBar(boolean visible) {
        show(mRefreshProgress, visible);
        // With refresh disabled, the button stays hidden in both states. With refresh enabled, it
        // is visible only while the progress indicator is not. The separator keeps whatever
        // visibility the constructor gave it.
        show(mButtonRefresh, mShowRefresh && !visible);
    }
}
