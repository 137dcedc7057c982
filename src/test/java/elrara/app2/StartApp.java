/*
 * Opens the app as a launcher would, follows every screen it forwards to and reports the last one.
 * The runner subclass exists so its static block sets the graphics mode before Robolectric starts.
 * start() first creates each content provider the package declares, then shows the launch activity
 * and each activity the last one started until none is pending; show() builds each through its
 * full lifecycle and idles the main looper, and printTexts walks the resulting view tree.
 */
package elrara.app2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as a launcher does (the manifest's launcher intent), prints the
 * texts of the screen that shows and, where Robolectric's native graphics load (Linux x86_64),
 * writes a picture of it to target/start.png. Not part of the tests; run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * True only for Linux on amd64; it decides both the native graphics mode and whether a picture
     * is written, so the two always agree.
     */
    static final boolean PICTURE =
        System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64");

    /** Robolectric's runner, with native graphics (real pixels) where they load. */
    public static class Runner extends RobolectricTestRunner {
        static {
            // Runs when the runner class loads, before the runner's constructor, so the property
            // is set before Robolectric reads it.
            if (PICTURE) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Android creates the manifest's content providers (the Facebook SDK's start) before any screen.
        ProviderInfo[] providers = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // The providers array can be null when the manifest declares none, so null is treated as
        // an empty list; each provider is loaded by class name and created with its own info, and
        // a class that cannot be found ends the run.
        for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
        }
        Activity activity = show(pm.getLaunchIntentForPackage(app.getPackageName()));
        // A screen that forwards to another (signed out, WelcomeActivity opens FirstMeetActivity).
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = show(next);
        }

        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        if (PICTURE) {
            // The bitmap takes the decor view's laid-out size; a width or height of zero would
            // make createBitmap throw. PNG is lossless, so the quality argument 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist there.
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } else {
            System.out.println("No picture: Robolectric's native graphics load on Linux x86_64 only, not on "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ".");
        }
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idling then runs what those callbacks posted, such as a forward to another screen.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Prints the text of each view that is on the screen, in layout order. */
    private static void printTexts(View view) {
        // Skips a hidden view, or one with no visible part on screen, together with its whole
        // subtree, so texts that are off screen are not printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
