package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import pageserver.PageServer;

/**
 * What the tests share: the page server stand-in that the app is pointed at, the app's
 * process-wide singletons cleared between tests (each test has a new Application), and waiting
 * for background work while the main looper runs.
 */
public final class AppTestSupport {
    public static PageServer server;

    private AppTestSupport() {
    }

    /** Starts the page server once and points the app's URLs at it. */
    public static PageServer startServer() throws Exception {
        if (server == null) {
            server = PageServer.start(new File(AppTestSupport.class.getResource("/pages").toURI()));
            System.setProperty("pages.server", server.baseUrl());
            System.setProperty("coloring.server", server.baseUrl());
        }
        server.setFailing(false);
        return server;
    }

    /** Clears the singletons a previous test's Application left behind. */
    public static void resetSingletons() throws Exception {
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

    private static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
