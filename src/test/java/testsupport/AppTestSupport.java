/*
 * Shared setup for the Robolectric tests of the app. The static servers start once per JVM, and
 * their base URLs are published as system properties that the app reads. startApp then clears the
 * app's singletons, launches the manifest's launcher activity, answers its permission request and
 * follows it to the next activity. Tests poll with await, which runs the main looper while real
 * threads work, and end with finishDownloads so that no download callback crosses into the next
 * test, which gets a new Application.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.pagelist.DownloadManager;
import app.util.FileUtils;
import app.pagelist.PageListManager;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import configserver.ConfigServer;
import pageserver.PageServer;

/**
 * What the tests share: the page server stand-in that the app is pointed at, the app's
 * process-wide singletons cleared between tests (each test has a new Application), and waiting
 * for background work while the main looper runs.
 */
public final class AppTestSupport {
    /**
     * Stays alive across tests; requestCount lets a test see whether the app requested a given
     * path.
     */
    public static PageServer server;
    public static ConfigServer configServer;

    private AppTestSupport() {
    }

    /** Starts the page server once and points the app's URLs at it. */
    public static PageServer startServer() throws Exception {
        if (server == null) {
            server = PageServer.start(new File(AppTestSupport.class.getResource("/pages").toURI()));
            System.setProperty("pages.server", server.baseUrl());
            System.setProperty("coloring.server", server.baseUrl());
        }
        // Runs on every call, so a test that switched the server to failing does not leave it
        // failing for the next one.
        server.setFailing(false);
        return server;
    }

    /** Copies a test page's files into its work folder, as a download would leave them. */
    public static void copyPage(String page) throws Exception {
        File folder = new File(FileUtils.getWorkFolder(RuntimeEnvironment.getApplication(), page));
        folder.mkdirs();
        // Files.copy refuses an existing target, so copying the same page twice into one folder
        // fails; a missing resource gives a null stream and also fails.
        for (String name : PageListManager.REQUIRED_FILES) {
            try (InputStream in = AppTestSupport.class.getResourceAsStream("/pages/" + page + "/" + name)) {
                Files.copy(in, new File(folder, name).toPath());
            }
        }
    }

    /** Starts the config server once on the given answer and points the splash at it. */
    public static void startConfigServer(File config) throws Exception {
        // A running config server is stopped first, so each call replaces the answer the splash
        // will get.
        if (configServer != null) {
            configServer.stop();
        }
        configServer = ConfigServer.start(config);
        System.setProperty("config.server", configServer.baseUrl());
    }

    /**
     * Starts the app as Android would: the launcher activity from the manifest, the permission
     * prompt answered yes, the main looper run until the splash starts the next activity, which is
     * then built from its intent and returned.
     */
    public static Activity startApp() throws Exception {
        startServer();
        // The config server keeps whatever answer the last startConfigServer gave; the default
        // answer is loaded only if none has started yet.
        if (configServer == null) {
            startConfigServer(new File(AppTestSupport.class.getResource("/config/config.json").toURI()));
        }
        // Must come before getInstance below, so the manager is built on this test's Application
        // and not carried over from the last test.
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        PageListManager.getInstance(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity the manifest registers for this package's launcher intent.
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(launcher)
                .asSubclass(Activity.class), launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Robolectric records the request without answering it, so granting it in the shadow and
        // calling the result callback by hand lets the splash continue.
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        Intent next = null;
        // Runs up to 600 rounds of 50 ms looper time, with a short real sleep for background
        // threads; started intents without a component are skipped.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(splash).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                next = null; // the permission prompt, answered above
            }
            Thread.sleep(5);
        }
        // If the splash never starts another activity within that time, the splash itself is
        // returned as the screen the test works on.
        if (next == null) {
            return splash;
        }
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Clears the singletons a previous test's Application left behind, and gives the device 16 GB
     * of free storage (Robolectric's default is none).
     */
    public static void resetSingletons() throws Exception {
        // Total, free and available blocks for the root path are all set to the same count, so the
        // app's storage checks see space.
        ShadowStatFs.registerStats("/", 4 << 20, 4 << 20, 4 << 20);
        String[] classes = {"app.pagelist.PageListManager", "app.pagelist.WorkRepository", "app.pagelist.UnlockManager",
                "app.pagelist.WatermarkStore", "app.pagelist.BuiltInPageRepository", "app.pagelist.AppSettings",
                "app.pagelist.DownloadManager", "app.pagelist.ValueEventStats",
                "com.syrovio.paint.coloring.repository.RepoAppDatabase", "app.util.AppRatingManager",
                "app.util.SoundPlayer", "ads.InterstitialAdManager", "ads.RewardedAdManager"};
        for (String name : classes) {
            set(Class.forName(name), "instance", null);
        }
        set(Class.forName("com.liulishuo.okdownload.OkDownload"), "singleton", null);
    }

    /**
     * Lets the downloads a test started end, and their callbacks run, within that test: a callback
     * arriving later would reach the next test's main looper.
     */
    public static void finishDownloads() throws Exception {
        DownloadManager downloads = DownloadManager.instance;
        // Null means no download was started since the last reset, so there is nothing to wait
        // for.
        if (downloads == null) {
            return;
        }
        // Runs at most 200 rounds of 10 ms looper time plus a 10 ms sleep, after which it returns
        // quietly even if tasks are still busy.
        for (int i = 0; i < 200; i++) {
            boolean busy = false;
            for (DownloadTask task : downloads.tasks.values()) {
                StatusUtil.Status status = StatusUtil.getStatus(task);
                busy |= status == StatusUtil.Status.RUNNING || status == StatusUtil.Status.PENDING;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Returns only after at least eleven rounds, so callbacks posted just after a task
            // ended still run on this test's looper.
            if (!busy && i >= 10) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Writes a static field by reflection; the null receiver works because the field is static,
     * and setAccessible lets private fields be written.
     */
    private static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (ten seconds at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each 10 ms step, so even a condition that is already true
        // costs one step; the method returns false after 1000 steps, and callers pass that result
        // to assertTrue.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
