/*
 * Starts one activity of the app under Robolectric, by default the launcher one. It first supplies
 * what Robolectric lacks: one-minute media durations, a binder for AudioService, and the running
 * of services the screen starts. The AudioService binder must be registered before the activity is
 * set up, because setup drives the activity through resume. Afterwards the window is laid out at a
 * fixed 1080x1920, saved as a PNG and its visible texts printed depth-first.
 */
package com.mivorio.dev842139.app1020228;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test: runs the app under Robolectric for a look. It starts the launcher activity (or the
 * one named by -Dscreen=SimpleClassName), draws its window to target/screen-NAME.png and prints
 * the texts shown. Run: mvn -B -q test -Dtest=AppRunner [-Dscreen=Facebook69459]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Host set-up: Robolectric's MediaPlayer takes every data source as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Host set-up: Robolectric binds no service by itself; the audio screens bind AudioService.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService receives this instance's binder. The same instance
        // later handles the start intents, so bound and started calls reach one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Limits the launcher lookup to this app's package.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            // Strips the package and its dot, so package "a.b" and activity "a.b.Main" give
            // "Main". An activity in a subpackage keeps its prefix, which still resolves below.
            screen = launcher.activityInfo.name.substring(pkg.length() + 1);
        }
        intent = new Intent().setClassName(pkg, pkg + "." + screen);
        // setup() runs the activity through create, start, post-create and resume and makes it
        // visible.
        Activity activity = Robolectric.buildActivity(Class.forName(pkg + "." + screen).asSubclass(Activity.class),
                intent).setup().get();
        // Runs work the activity posted, so services it starts on the way are queued before the
        // loop drains them.
        ShadowLooper.idleMainLooper();
        // Host set-up: Robolectric runs no started service; each intent started is handed to its service.
        Intent started;
        // Loops until the queue is empty, idling after each one. A service started by another
        // service is therefore handled too.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent on this thread, so its result broadcasts are
                // sent before the next idle.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the bitmap's size whatever its content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path, resolved against the working directory; under Maven that is the project
        // folder.
        File png = new File("target/screen-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + " drawn to " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) throws Exception {
        // Returning here skips the whole subtree, so children of an INVISIBLE or GONE view are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested first, so buttons and other TextView subclasses print their own text.
        // An empty TextView prints nothing, since it is neither a WebView nor a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Robolectric's WebView draws nothing: the shipped page's text is printed instead.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  [web page " + url + "]");
            if (url.startsWith("file:///android_asset/")) {
                try (InputStream in = view.getContext().getAssets().open(url.substring(22))) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // Titles go first so they are not printed. Links become their target in
                    // brackets, then all other tags are stripped: '<a href="x.html">More</a>'
                    // prints as "[x.html] More". The title pattern does not cross line breaks.
                    for (String line : html.replaceAll("<title>.*?</title>", "").replaceAll("<a href=\"([^\"]*)\">", "[$1] ")
                            .replaceAll("<[^>]*>", "").split("\n")) {
                        if (!line.trim().isEmpty()) {
                            System.out.println("    " + line.trim());
                        }
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, which is their drawing order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
