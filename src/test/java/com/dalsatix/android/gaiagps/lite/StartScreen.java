package com.dalsatix.android.gaiagps.lite;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import com.dalsatix.android.gaiagps.lite.tracks.services.TrackRecordingService;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * The start command (not a test; surefire runs it only when named):
 *   mvn -q test -Dtest=StartScreen -Drobolectric.graphicsMode=NATIVE [-Dstart.action=A] [-Dstart.data=URI]
 *       [-Dstart.extras=k=v,k=v]
 * Creates the Application, starts the manifest's launcher intent (with the given action, data
 * and extras), follows the activities it starts, prints the visible screen and saves it as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding reaches the app's recording service as on a device (Robolectric hands a null binder otherwise).
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackRecordingService.class), service.onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) intent.setData(Uri.parse(System.getProperty("start.data")));
        String extras = System.getProperty("start.extras");
        if (extras != null) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        Activity activity = null;
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("start: " + cls.getSimpleName() + " " + intent);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("start: leaves the app with " + intent);
                intent = null;
            }
        }
        if (activity instanceof TabActivity) showTabs((TabActivity) activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root, "  ");
        layOut(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The first draw asks for the map's tiles; draw again once they have come in.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // idling laid the window out at the display's size: lay it out again, onto a cleared bitmap
        layOut(root);
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved: " + png.getAbsolutePath());
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * Robolectric's TabHost only keeps the tab specs; do what the platform's TabHost does: put each
     * tab's indicator in the tab widget and the current tab's activity (or view) in the tab content.
     */
    @SuppressWarnings("unchecked")
    private static void showTabs(TabActivity activity) throws Exception {
        TabHost host = activity.getTabHost();
        Field specsField = ShadowTabHost.class.getDeclaredField("tabSpecs");
        specsField.setAccessible(true);
        ViewGroup tabs = (ViewGroup) activity.findViewById(android.R.id.tabs);
        for (TabHost.TabSpec spec : (List<TabHost.TabSpec>) specsField.get(shadowOf(host))) {
            View indicator = shadowOf(spec).getIndicatorAsView();
            if (indicator.getParent() != null) ((ViewGroup) indicator.getParent()).removeView(indicator);
            tabs.addView(indicator);
        }
        ((TabWidget) tabs).setCurrentTab(host.getCurrentTab());
        Intent content = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        if (content != null) {
            System.out.println("tab: " + content.getComponent().getShortClassName());
            Activity child = Robolectric.buildActivity(
                    Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ViewGroup childContent = (ViewGroup) child.findViewById(android.R.id.content);
            View view = childContent.getChildAt(0);
            childContent.removeView(view);
            ((ViewGroup) activity.findViewById(android.R.id.tabcontent)).addView(view);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
