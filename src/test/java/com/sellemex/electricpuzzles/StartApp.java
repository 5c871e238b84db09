/*
 * Prepares Robolectric's application so MainActivity can start as it would on a device, then
 * launches it and drains the main looper. installHost points the package's native-library folder
 * at a lib folder whose libngspice.so links to /usr/bin/ngspice, and it registers the two raw
 * sounds with ShadowMediaPlayer. launch calls installHost, drives the activity to resumed and then
 * runs settle. The other tests reach the app only through launch and settle. screenshot lays out
 * the whole window at a fixed pixel size and writes it as a PNG under target.
 */
package com.sellemex.electricpuzzles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric plays the Android host. It does the host's part only (the installer's native library,
 * the media player's sounds, the main looper) and leaves the rest to the app's own code.
 * Run it with {@code mvn -B test -Dtest=StartApp}; it draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** What Android's installer would have done: the solver in the package's native-library folder, the sounds known. */
    public static void installHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lib folder is made next to the app's files folder, under the same parent directory.
        File libDir = new File(app.getFilesDir().getParentFile(), "lib");
        libDir.mkdirs();
        File solver = new File(libDir, "libngspice.so");
        // The link may remain from an earlier launch in the same run, and createSymbolicLink
        // throws FileAlreadyExistsException if the path exists. It does not check that
        // /usr/bin/ngspice exists.
        if (!solver.exists()) {
            Files.createSymbolicLink(solver.toPath(), new File("/usr/bin/ngspice").toPath());
        }
        // The folder is set in two places, on the PackageInfo the package manager hands out and on
        // the application's own ApplicationInfo, so either lookup finds the lib folder.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = libDir.getPath();
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        for (int sound : new int[] {R.raw.success, R.raw.touch}) {
            // MediaInfo(200, 0) gives each raw sound a 200 ms duration and no preparation delay.
            // Without an entry, ShadowMediaPlayer rejects the resource URI as an unknown data
            // source.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        }
    }

    /** Launches MainActivity through create, start and resume, as Android does on a fresh install. */
    public static ActivityController<MainActivity> launch() throws Exception {
        // installHost comes first, so the solver folder and the sounds are in place before
        // MainActivity's create step runs.
        installHost();
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper while the app's executor and background tasks post their work. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of idling with a 50 ms sleep give background threads about one second (20
        // × 50 ms) to post their results. Work that takes longer is not waited for.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 1080 × 1920 pixels is a 360 × 640 dp screen at xxhdpi, three pixels per dp.
        int width = 1080;
        int height = 1920;
        // EXACTLY specs force this size whatever the window's own size is.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File("target", name);
        // target may not exist yet, for example when the test runs outside a full Maven build.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        File screen = screenshot(activity, "screen.png");
        System.out.println("Page shown: " + activity.currentPage + " (drawn into " + screen + ")");
    }
}
