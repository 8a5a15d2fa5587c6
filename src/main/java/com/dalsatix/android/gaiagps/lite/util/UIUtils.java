package com.dalsatix.android.gaiagps.lite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.dalsatix.android.gaiagps.lite.R;
import com.dalsatix.android.gaiagps.lite.maps.fragment.MapFragment;

import javax.microedition.lcdui.Image;

/**
 * Dialogs, toasts, images and animated panels shared by the screens.
 *
 * setupAdView is a plain stand-in for the ad banner: no ad SDK is part of this build, so it shows
 * no ad and leaves the screen as its layout has it.
 */
public class UIUtils {

    private static final long PANEL_ANIMATION_DURATION = 300;

    private UIUtils() { }

    /** Stand-in for the ad banner: shows no ad. */
    public static void setupAdView(Activity activity) {
    }

    public static Dialog buildDialogProgress(Activity activity) {
        return buildDialogProgress(activity, R.string.msg_wait);
    }

    public static Dialog buildDialogProgress(Activity activity, int msgResId) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(msgResId));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog buildDialogError(Activity activity, int dialogId, int titleResId, int msgResId,
            int nextDialogId) {
        return buildDialogError(activity, dialogId, titleResId, activity.getString(msgResId), nextDialogId);
    }

    /** An error with OK; OK removes this dialog and then shows nextDialogId unless it is -1. */
    public static Dialog buildDialogError(final Activity activity, final int dialogId, int titleResId, String msg,
            final int nextDialogId) {
        return new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(msg)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.removeDialog(dialogId);
                        if (nextDialogId != -1)
                            activity.showDialog(nextDialogId);
                    }
                }).create();
    }

    public static void showDefaultToast(Context context, int resId, boolean longDuration) {
        showDefaultToast(context, context.getString(resId), longDuration);
    }

    public static void showDefaultToast(Context context, String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** The last flag shows the toast in the middle of the screen. */
    public static void showDefaultToast(Context context, int resId, boolean longDuration, boolean centered) {
        Toast toast = Toast.makeText(context, context.getString(resId),
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (centered)
            toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showFormattedDefaultToast(Context context, int formatResId, boolean longDuration,
            Object... args) {
        showDefaultToast(context, String.format(context.getString(formatResId), args), longDuration);
    }

    public static Image getImage(int drawableResId) {
        return new Image(BitmapFactory.decodeResource(ApplicationGlobals.sContext.getResources(), drawableResId));
    }

    /** Density-independent pixels to screen pixels. */
    public static int getPixelValue(int dip) {
        float density = ApplicationGlobals.sContext.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Shows the panel, fading it in or sliding it down from the top. A panel the screen lacks (null,
     * such as the map's title bar on a tablet or a search panel not yet shown) is left alone.
     */
    public static void showPanel(Context context, View panel, boolean fade) {
        if (panel != null && panel.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
            animate(panel, fade ? new AlphaAnimation(0.0f, 1.0f) : slide(0, 0, -1, 0));
        }
    }

    /** Hides the panel, fading it out or sliding it up to the top; null as for showPanel. */
    public static void hidePanel(Context context, View panel, boolean fade) {
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            animate(panel, fade ? new AlphaAnimation(1.0f, 0.0f) : slide(0, 0, 0, -1));
        }
    }

    /** Shows the panel sliding in from the right (or fading in). */
    public static void showPanelH(Context context, View panel, boolean slide) {
        if (panel.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
            animate(panel, slide ? slide(1, 0, 0, 0) : new AlphaAnimation(0.0f, 1.0f));
        }
    }

    /** Hides the panel sliding out to the right (or fading out). */
    public static void hidePanelH(Context context, View panel, boolean slide) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            animate(panel, slide ? slide(0, 1, 0, 0) : new AlphaAnimation(1.0f, 0.0f));
        }
    }

    /**
     * Shows or hides a panel and remembers the choice under prefKey. With reset the panel follows
     * def; otherwise the stored choice (shown if none). Showing happens only in portrait, hiding in
     * any orientation. The choice is stored through the map fragment, which saves it shortly after.
     */
    public static boolean showHidePanel(View view, String prefKey, boolean def, boolean reset, boolean fadePanel,
            MapFragment mapFragment) {
        boolean show = def;
        if (!reset) {
            show = ApplicationGlobals.sSharedPreferences.getBoolean(prefKey, true);
        }
        if (show) {
            if (view != null && view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                showPanel(view.getContext(), view, fadePanel);
            }
        } else {
            hidePanel(null, view, fadePanel);
        }
        mapFragment.savePref(prefKey, show);
        return show;
    }

    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    private static void animate(View panel, Animation animation) {
        animation.setDuration(PANEL_ANIMATION_DURATION);
        panel.startAnimation(animation);
    }
}
