/*
 * Runs a paint-by-number canvas as a BitmapDrawable. A map image whose pixel values are area keys
 * is copied into a shared key array and grouped into areas, and tapped areas of the selected
 * number are painted into a map-sized output bitmap that sits under the page line art. Loading,
 * initialization, saving and destroying run on a dedicated fill thread, while taps, selection,
 * hint masks, animators and share replay run on the main thread; most public entry points re-post
 * themselves to the right thread through the runOn helpers. The state moves from INIT through
 * LOADING to COLORING, then to SHARING or DESTROYED, and drawing and editing check it first. Each
 * fill is recorded as a task and saved with the output, so a reload can mark those areas colored
 * and a share can replay them in order.
 */
package app.soldetor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.TimingLogger;

import com.syrovio.paint.coloring.Filler.FillTask;
import com.syrovio.paint.coloring.Filler.FillerException;
import com.syrovio.paint.coloring.Filler.NumberConfig;
import com.syrovio.paint.coloring.Filler.NumberConfigItem;

import io.reactivex.Completable;
import app.pagelist.ErrorLogConsumer;
import app.pagelist.WorkRepository;
import app.util.ClientProvider;
import app.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The drawable's own bitmap is the page, which super.draw paints last so its line art sits above
 * the colors; every other layer is map-sized and is stretched from srcRect onto dstRect when
 * drawn.
 */
public class NumberFiller extends BitmapDrawable {
    /**
     * Default for hintColor, the flat color that refreshAreaMask gives to uncolored areas of the
     * selected number when no pattern is set.
     */
    public static final int HINT_COLOR = Color.parseColor("#C0C0C0");

    /**
     * Both handlers are static, so every instance shares one main-thread queue and one fill
     * thread.
     */
    public static final Handler MAIN_HANDLER;
    /**
     * Per-pixel area keys of the current map, row-major with mapWidth as stride. Because the array
     * is static, every NumberFiller shares it and initializing one replaces the keys another
     * reads; a map with more than 1000 x 1000 pixels does not fit in it.
     */
    public static final int[] AREA_IDS = new int[1000 * 1000];
    /**
     * Scratch pixel buffer reused by mask building and fills; its layout depends on the caller:
     * full-map rows in refreshAreaMask, a packed area-sized block in fillAt and replayTask.
     */
    public static final int[] FILL_PIXELS = new int[1000 * 1000];

    /**
     * 笔刷大小 “像素”
     */
    public static int MAX_BRUSH = 30, MIN_BRUSH = 12;

    static {
        MAIN_HANDLER = new Handler(Looper.getMainLooper());
    }

    /**
     * Started in the static block below so FILL_HANDLER can bind to its looper before any filler
     * is used.
     */
    public static final HandlerThread FILL_THREAD = new HandlerThread("filler-thread");
    public static final Handler FILL_HANDLER;

    static {
        FILL_THREAD.start();
        FILL_HANDLER = new Handler(FILL_THREAD.getLooper());
    }

    public NumberFillerListener listener;

    //内部状态
    public enum FillerState {
        INIT, LOADING, COLORING, SHARING, DESTROYED
    }

    // canvas，bitmap
    public Canvas outputCanvas, areaCanvas, animCanvas;
    /**
     * output holds the painted colors at map size, hintLayer marks uncolored areas of the selected
     * number, areaLayer is scratch space for one area at a time, animMask is the reveal overlay,
     * specialLayer is the optional image from special.png and page is the line art.
     */
    public Bitmap output, hintLayer, areaLayer, animMask, specialLayer, page;
    public Context context;

    public String workId;
    public File workDir;

    /**
     * Map size is the page size divided by sampleSize; a 2000 x 1600 page with sampleSize 2 gives
     * a 1000 x 800 map.
     */
    public int mapWidth, mapHeight;
    /**
     * Used when there is no saved output; otherwise the constructor derives it from the ratio of
     * page width to output width.
     */
    public int sampleSize = 2;

    /**
     * srcRect covers the map and dstRect the page, so drawing a layer from one to the other scales
     * it up by sampleSize.
     */
    public Rect srcRect = new Rect(), dstRect = new Rect();
    public boolean animEnabled = false;

    //workflow
    public NumberConfig config;
    public ArrayList<FillTask> fillTasks;

    public FillerState state = FillerState.INIT;
    public NumberConfigItem selectedItem;
    /**
     * One Area per non-zero map key, filled by buildAreaMap and looked up by key on every tap.
     */
    public SparseArray<Area> areas = new SparseArray<>();
    /**
     * Snapshot of config.getUnColored() sorted by Area.COMPARATOR. Its own monitor guards it
     * because drawNumbers iterates it while refreshUnColored rebuilds it.
     */
    public final ArrayList<Area> unColoredAreas = new ArrayList<>();
    /**
     * scale, baseScale and visibleRect come from setViewport. The ratio of scale to baseScale sets
     * the brush size, and visibleRect limits which labels drawNumbers draws.
     */
    public float scale = 1f;
    public RectF visibleRect = new RectF();
    public float zoomLimit = 4;
    public float baseScale = 1f;

    /**
     * Both are recomputed by setViewport whenever the zoom changes.
     */
    public boolean showAllNumbers = false;
    public float numberMinSize = 100;

    //夹笔状态
    public boolean hintVisible = true;

    public final Object progressLock = new Object();
    /**
     * coloredCount rises with each recorded fill, and savedCount takes the count captured at the
     * last successful save; equal values mean there is nothing new to write.
     */
    public int coloredCount = 0, savedCount = 0;

    public Bitmap patternBitmap = null;
    public int hintColor = HINT_COLOR;
    public int numberColor = Color.BLACK, dimNumberColor = Color.DKGRAY;
    public boolean autoAdvance = true;
    public boolean blinkEnabled = true;

    /**
     * Set only by recordTask, so isCompleted returns false until at least one fill has been
     * recorded in this session.
     */
    public boolean hasColored = false;

    public Paint fillPaint, specialPaint, animPaint;

    /**
     * Task whose reveal animation is running; AreaAnimUpdateListener reads it every frame and
     * clears it when the reveal ends.
     */
    public FillTask pendingTask;

    public ValueAnimator blinkAnimator;
    public ValueAnimator animMaskAnimator;

    /**
     * BFS queue and visited set for findArea, kept as fields and cleared at the start of every
     * search; visited is sized for a square one brush wide.
     */
    public final LinkedList<Integer> searchQueue = new LinkedList<>();
    public final SparseArray<Boolean> visited = new SparseArray<>(MAX_BRUSH * MAX_BRUSH);

    public Animator.AnimatorListener animEndListener = new AnimEndListener();
    public ValueAnimator.AnimatorUpdateListener blinkListener = new BlinkUpdateListener();
    public ValueAnimator.AnimatorUpdateListener animMaskListener = new AreaAnimUpdateListener();
    public Animator.AnimatorListener animNoopListener = new NoopAnimatorListener(this);

    /**
     * Share replay cursor: shareIndex is the next index into fillTasks, sharePerStep tasks are
     * replayed per step, and shareDelay milliseconds pass between steps.
     */
    public boolean sharePlaying = false;
    public int shareIndex = 0;
    public int sharePerStep = 1, shareDelay = 100;

    /**
     * Derives the map geometry only; bitmaps, config and animators are created later by
     * initialize, which loadFiller calls after handing the filler to its callback.
     */
    public NumberFiller(Context context, String workId, Bitmap page, Bitmap output) {
        super(context.getResources(), page);
        this.context = context;
        this.workId = workId;
        this.output = output;
        this.page = page;

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        this.workDir = new File(dir, "works/" + workId);

        // init
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        if (output != null) {
            // Integer ratio of page width to output width: a 2000-wide page with a 1000-wide
            // output gives 2, so a saved output keeps its resolution on reload.
            this.sampleSize = pageWidth / output.getWidth();
        }
        this.mapWidth = pageWidth / sampleSize;
        this.mapHeight = pageHeight / sampleSize;

        srcRect.set(0, 0, mapWidth, mapHeight);
        dstRect.set(0, 0, pageWidth, pageHeight);
    }

    public static void recycleBitmap(Bitmap b) {
    }

    /**
     * Writes the bitmap as PNG, which is lossless and ignores the quality value; used for work.png
     * and for the output file that has no extension.
     */
    public static void saveBitmap(File file, Bitmap bmp) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }

    /**
     * Results of saveWork, delivered through runOnMainThread. onSaveError receives either the
     * OutOfMemoryError or the Exception, with the other argument null.
     */
    public interface SaveCallback {
        void onSaved();

        void onSaveError(Error err, Exception e);
    }

    /**
     * Results of loadFiller, called on the fill thread. onLoaded comes before initialize, so a
     * failure inside initialize can still produce onLoadError after onLoaded.
     */
    public interface LoadCallback {
        void onLoaded(NumberFiller filler);

        void onLoadError(Error err, Exception e);
    }

    /**
     * Reports success when saveWork finds nothing recorded since the last save.
     */
    public class SaveAlreadyDoneTask implements Runnable {
        private final SaveCallback callback;

        public SaveAlreadyDoneTask(NumberFiller filler, SaveCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (callback != null) callback.onSaved();
        }
    }

    /**
     * Re-enters saveWork on the fill thread when it was called from another thread.
     */
    public class SaveOnFillThreadTask implements Runnable {

        private final SaveCallback callback;

        public SaveOnFillThreadTask(SaveCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            saveWork(callback);
        }
    }

    /**
     * Static so it can be posted before any filler exists; it runs loadFiller again on the fill
     * thread.
     */
    public static class LoadOnFillThreadTask implements Runnable {

        private final Context context;
        private final String workId;
        private final LoadCallback callback;

        public LoadOnFillThreadTask(Context context, String workId, LoadCallback callback) {
            this.context = context;
            this.workId = workId;
            this.callback = callback;
        }

        @Override
        public void run() {
            loadFiller(context, workId, callback);
        }
    }

    /**
     * Posted only after work.png, output and the task list have all been written.
     */
    public class SaveSuccessTask implements Runnable {

        private final SaveCallback callback;

        public SaveSuccessTask(NumberFiller filler, SaveCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (callback != null) callback.onSaved();
        }
    }

    /**
     * Tells the listener a save completed. Exceptions from the listener are logged here, so they
     * do not propagate out of the main looper's dispatch.
     */
    public class ListenerReadyTask implements Runnable {

        @Override
        public void run() {
            try {
                if (listener != null) {
                    listener.onSaved(NumberFiller.this);
                }
            } catch (Exception e) {
                LogHelper.log(Log.WARN, "NumberFiller", "onSaved fail", e);
            }
        }
    }

    /**
     * Forwards a save exception to the callback, with a null Error.
     */
    public class SaveErrorTask implements Runnable {

        private final SaveCallback callback;
        private final Exception e;

        public SaveErrorTask(NumberFiller filler, SaveCallback callback, Exception e) {
            this.callback = callback;
            this.e = e;
        }

        @Override
        public void run() {
            if (callback != null) callback.onSaveError(null, e);
        }
    }

    /**
     * Forwards an OutOfMemoryError from saving to the callback, with a null Exception.
     */
    public class SaveOomTask implements Runnable {

        private final SaveCallback callback;
        private final OutOfMemoryError error;

        public SaveOomTask(NumberFiller filler, SaveCallback callback, OutOfMemoryError error) {
            this.callback = callback;
            this.error = error;
        }

        @Override
        public void run() {
            if (callback != null) callback.onSaveError(error, null);
        }
    }

    /**
     * Listener callbacks are posted to, or run on, the main thread by the methods that trigger
     * them.
     */
    public interface NumberFillerListener {

        void onStateChanged(FillerState state);

        void onError(NumberFiller filler, Exception e, Error error);

        void onSaved(NumberFiller filler);

        void onRefresh();

        void onNumberSelected(NumberFiller filler, int num);

        void onNumberFinished(NumberFiller filler, int num);

        void onItemFinished(NumberFiller filler);

        void onNoNumberSelected(NumberFiller filler);

        void onAllFinished(NumberFiller filler);

        void onComplete(NumberFiller filler);

        void onProgress(NumberFiller filler, int num, float progress);

        void onShareBegin();

        void onShareFinished();
    }

    /**
     * One replay step on the main thread: it draws up to sharePerStep tasks starting at shareIndex
     * onto output, then either reports the end or schedules the next step after shareDelay. For
     * example, 25 tasks with sharePerStep 10 take steps at indices 0, 10 and 20, and the last step
     * replays 5 tasks and finishes. Steps stop once the state leaves SHARING or sharePlaying is
     * cleared.
     */
    public final void shareStep() {
        // Off the main thread the step is re-posted through resumeShare, which calls back into
        // this method on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    resumeShare();
                }
            });
        } else {
            if (FillerState.SHARING == state && sharePlaying) {
                int i = 0;
                for (; i < sharePerStep; i++) {
                    if (shareIndex + i >= fillTasks.size()) {
                        break;
                    }
                    FillTask task = fillTasks.get(shareIndex + i);
                    replayTask(task);
                }
                // Redraws only when something was replayed; i stays 0 when shareIndex has already
                // reached the end.
                if (i > 0) {
                    invalidateLater();
                }
                shareIndex += i;
                if (shareIndex >= fillTasks.size()) {
                    sharePlaying = false;
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyShareFinished();
                        }
                    });
                } else {
                    // The chain continues through scheduleShareStep, with one delayed post per
                    // step.
                    MAIN_HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleShareStep();
                        }
                    }, shareDelay);
                }
            }
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isFillThread() {
        return Looper.myLooper() == FILL_THREAD.getLooper();
    }

    public static void noop() {
    }

    /**
     * Decodes a mutable bitmap so it can back a Canvas or receive setPixels; BitmapFactory returns
     * null when the file cannot be decoded, which loadFiller checks for the page.
     */
    public static Bitmap decodeBitmap(String path) {
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        factoryOptions.inMutable = true;
        return BitmapFactory.decodeFile(path, factoryOptions);
    }

    /**
     * densityDpi / 160 is the density factor, so 8 dp at 320 dpi is 16 px.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Runs inline when already on the main looper and posts otherwise, so a main-thread caller
     * sees the effect before the call returns.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Same pattern for the fill thread: inline there, posted from anywhere else.
     */
    public static void runOnFillThread(Runnable runnable) {
        if (Looper.myLooper() != FILL_THREAD.getLooper()) {
            FILL_HANDLER.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Forcing premultiplied alpha and the alpha flag before erasing makes the transparent pixels
     * act as transparency. Without it, a bitmap decoded from an opaque image could still be
     * flagged as having no alpha.
     */
    public static void clearBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                bitmap.setPremultiplied(true);
                bitmap.setHasAlpha(true);
            }
            bitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * Loads a saved work from works/<workId> under the app's documents directory. It requires
     * map.png, page.png and color_number_conf.json, decodes the page and, when present, the
     * previous output, builds the filler, passes it to the callback and initializes it. It runs on
     * the fill thread and re-posts itself when called from elsewhere.
     */
    public static void loadFiller(Context context, String workId, LoadCallback callback) {
        if (!isFillThread()) {
            runOnFillThread(new LoadOnFillThreadTask(context, workId, callback));
            return;
        }
        NumberFiller filler = null;
        Bitmap page = null, output = null;
        Throwable failure = null;
        try {
            try {
                // An Activity context is refused; the filler stores whatever context it is given
                // for its whole lifetime.
                if (context instanceof Activity) {
                    throw new FillerException("Please provide application context instead.");
                }
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                File baseFolder = new File(dir, "works/" + workId);
                if (!baseFolder.exists()) {
                    throw new FillerException("work directory not exists");
                }
                File pageFile = new File(baseFolder, "page.png");
                File outputFile = new File(baseFolder, "output");
                File mapFile = new File(baseFolder, "map.png");
                File colorNumberFile = new File(baseFolder, "color_number_conf.json");
                if (!mapFile.exists()) {
                    throw new FillerException("map not exists");
                }
                if (!pageFile.exists()) {
                    throw new FillerException("page not exists");
                }
                if (!colorNumberFile.exists()) {
                    throw new FillerException("color_number_conf.json不存在");
                }

                page = decodeBitmap(pageFile.toString());
                if (page == null) {
                    throw new FillerException(" page load failed");
                }

                // Without a previous output the filler starts blank, and initialize creates a
                // fresh map-sized output.
                if (outputFile.exists()) {
                    output = decodeBitmap(outputFile.toString());
                }

                filler = new NumberFiller(context, workId, page, output);
                // The caller receives the filler while it is still in INIT, so a listener attached
                // here sees the LOADING and COLORING transitions.
                callback.onLoaded(filler);
                filler.initialize();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                callback.onLoadError(null, e);
                LogHelper.log(Log.WARN, "NumberFiller", "loadFiller fail", e);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                callback.onLoadError(err, null);
                LogHelper.log(Log.WARN, "NumberFiller", "loadFiller fail", err);
            }
        } catch (Throwable throwable) {
            // any other failure is only printed after the cleanup below
            failure = throwable;
        }
        //error occurred
        if (filler == null) {
            if (page != null) recycleBitmap(page);
            if (output != null) recycleBitmap(output);
        } else {
            filler.destroy();
        }
        System.gc();
        if (failure != null) {
            failure.printStackTrace();
        }
    }

    /**
     * Rebuilds the sorted label list from config under its lock, so drawNumbers never sees it half
     * filled.
     */
    public void refreshUnColored() {
        synchronized (unColoredAreas) {
            unColoredAreas.clear();
            unColoredAreas.addAll(config.getUnColored());
            Collections.sort(unColoredAreas, Area.COMPARATOR);
        }
    }

    /**
     * Keeps the order of config.getAllProgress() and drops the finished items.
     */
    public ArrayList<ColorNumberItem> getUnfinishedProgress() {
        ArrayList<ColorNumberItem> unfinished = new ArrayList<>();
        List<ColorNumberItem> progress = config.getAllProgress();
        for (int i = 0; i < progress.size(); i++) {
            if (!progress.get(i).isFinished()) {
                unfinished.add(progress.get(i));
            }
        }
        return unfinished;
    }

    /**
     * Ending a running blink first makes every call restart the full sequence from the beginning.
     */
    public void restartBlink() {
        if (blinkEnabled && blinkAnimator != null) {
            if (blinkAnimator.isRunning()) blinkAnimator.end();
            blinkAnimator.start();
        }
    }

    public void setSharePerStep(int sharePerStep) {
        this.sharePerStep = sharePerStep;
    }

    /**
     * Converts page coordinates to map pixels: with sampleSize 2, (7.5, 3.9) becomes (3, 1). Floor
     * sends small negatives to -1, which the range checks in findArea and highlightNumberAt
     * reject.
     */
    public int[] toMapCoords(float x, float y) {
        return new int[]{(int) Math.floor(x / sampleSize), (int) Math.floor(y / sampleSize)};
    }

    /**
     * Routes invalidateSelf through the main thread, so any thread can request a redraw.
     */
    public final void invalidateLater() {
        runOnMainThread(new InvalidateTask());
    }

    /**
     * Paints a white page-sized background, then layers by state: the saved output while LOADING;
     * the hint layer on visible blink steps, the output, the number labels and a running reveal
     * mask while COLORING; the output alone while SHARING. The page line art is drawn last by
     * super.draw.
     */
    @Override
    public void draw(Canvas canvas) {
        getPaint().setFilterBitmap(true);
        getPaint().setAntiAlias(true);
        // After destroy the layers are released, so nothing is drawn at all, not even the page.
        if (FillerState.DESTROYED == state) return;
        TimingLogger logger = new TimingLogger("NumberFiller", "draw");

        getPaint().setColor(Color.WHITE);
        canvas.drawRect(dstRect, getPaint());

        logger.addSplit("background");
        if (FillerState.LOADING == state) {
            if (output != null) {
                canvas.drawBitmap(output, srcRect, dstRect, getPaint());
            }
        } else if (FillerState.COLORING == state) {
            if (hintVisible) {
                canvas.drawBitmap(hintLayer, srcRect, dstRect, getPaint());
                logger.addSplit("hintLayer");
            }
            canvas.drawBitmap(output, srcRect, dstRect, getPaint());
            logger.addSplit("output");

            drawNumbers(canvas);
            logger.addSplit("numbers");

            if (animEnabled && animMask != null && animMaskAnimator != null) {
                if (animMaskAnimator.isRunning()) {
                    canvas.drawBitmap(animMask, srcRect, dstRect, getPaint());
                    logger.addSplit("animask");
                }
            }
        } else if (FillerState.SHARING == state) {
            canvas.drawBitmap(output, srcRect, dstRect, null);
        }
        super.draw(canvas);
        logger.addSplit("page");
        logger.dumpToLog();
    }

    /**
     * Rebuilds hintLayer so that the given areas are marked, either in flat hintColor or, when
     * patternBitmap is set, with the pattern tiled over the map and clipped to those areas. It
     * works only on the main thread and in COLORING; a null or empty list leaves the hint layer
     * cleared.
     */
    public final void refreshAreaMask(ArrayList<Area> areas) {
        //更新夹笔遮罩
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(new SetAreasTask(areas));
        } else if (FillerState.COLORING == state) {
            if (hintLayer != null) hintLayer.eraseColor(Color.TRANSPARENT);
            if (areas == null || areas.size() == 0) {
                invalidateLater();
                return;
            }
            if (hintLayer != null) {
                // hintLayer was just erased, so this loads transparent pixels into FILL_PIXELS as
                // a clean full-map base.
                hintLayer.getPixels(FILL_PIXELS, 0, mapWidth, 0, 0, mapWidth, mapHeight);
            }
            for (Area area : areas) {
                // Bounds are inclusive and scanned row by row; only pixels whose key equals the
                // area's index are marked, so other areas inside the same rectangle stay clear.
                for (int m = area.left; m <= area.right; m++) {
                    for (int n = area.top; n <= area.bottom; n++) {
                        int idx = n * mapWidth + m;
                        if (AREA_IDS[idx] == area.index) {
                            FILL_PIXELS[idx] = hintColor;
                        }
                    }
                }
            }

            if (patternBitmap != null && areaLayer != null) {
                // areaLayer holds the mask only temporarily; fillAt and replayTask erase it before
                // they use it.
                areaLayer.setPixels(FILL_PIXELS, 0, mapWidth, 0, 0, mapWidth, mapHeight);
                Canvas hintCanvas = new Canvas(hintLayer);
                Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                BitmapShader shader = new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                patternPaint.setShader(shader);
                hintCanvas.drawRect(new RectF(0, 0, mapWidth, mapHeight), patternPaint);
                // DST_IN keeps the tiled pattern only where the mask is opaque, which shapes the
                // pattern to the marked areas.
                patternPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                hintCanvas.drawBitmap(areaLayer, srcRect, srcRect, patternPaint);
            } else {
                if (hintLayer != null) {
                    hintLayer.setPixels(FILL_PIXELS, 0, mapWidth, 0, 0, mapWidth, mapHeight);
                }
            }
            // Blinks the new hint so the change of selection is visible.
            restartBlink();
            invalidateLater();
        }
    }

    public int getProgress() {
        if (config == null) return 0;
        return config.getProgress();
    }

    /**
     * Requires a fill in this session, so a work opened already complete reports false; otherwise
     * complete means a config progress of at least 100.
     */
    public boolean isCompleted() {
        if (hasColored == false) return false;
        int progress = getProgress();
        return progress >= 100;
    }

    /**
     * Reselecting the current item rebuilds the hint mask with the new pattern.
     */
    public void setPattern(Bitmap pattern) {
        this.patternBitmap = pattern;
        if (pattern != null) {
            if (selectedItem != null) {
                selectItem(selectedItem);
            }
        }
    }

    /**
     * A null item only clears selectedItem; the hint layer and the listener are left as they were.
     */
    public final void selectItem(NumberConfigItem item) {
        this.selectedItem = item;
        if (item != null) {
            ArrayList<Area> areas = item.getUnColored();
            refreshAreaMask(areas);
            runOnMainThread(new NumberSelectedTask(item));
        }
    }

    public void notifyRefresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Switches the selection to the number under a map pixel when that pixel belongs to an area of
     * another, unfinished number. Taps on the same number, on unnumbered or finished areas, or
     * outside the map change nothing. Running animations are ended first, and the lookup re-posts
     * itself to the main thread.
     */
    public void highlightNumberAt(final int px, final int py) {
        if (state != FillerState.COLORING) return;
        if (selectedItem == null) {
            return;
        }

        if (selectedItem.isFinished()) {
            return;
        }

        if (animMaskAnimator != null && animMaskAnimator.isRunning()) {
            animMaskAnimator.end();
        }
        if (blinkAnimator != null && blinkAnimator.isRunning()) {
            blinkAnimator.end();
        }
        if (!isMainThread()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    highlightNumberAt(px, py);
                }
            });
        } else {
            int offset = py * mapWidth + px;
            if (px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) {
                return;
            }
            // buildAreaMap creates no area for key 0, so taps on pixels without an area stop at
            // the null check.
            int key = AREA_IDS[offset];
            Area area = areas.get(key);
            if (area == null || area.number == null) {
                return;
            }
            if (selectedItem.getNumber() == area.number) {  //同一颜色
                return;
            }
            if (config == null || config.isFinished(area.number)) {  //已经绘制过
                return;
            }
            //切换填色颜色
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyRefresh();
                }
            });
            selectNumber(area.number);
        }
    }

    public void notifyItemFinished() {
        if (listener != null) {
            listener.onItemFinished(this);
        }
    }

    public void notifyNoNumberSelected() {
        if (listener != null) {
            listener.onNoNumberSelected(this);
        }
    }

    /**
     * Paints the nearest uncolored area of the selected number around a map pixel. Without a
     * selection, or with a finished one, it only notifies the listener. A fill builds the area's
     * pixels in areaLayer, optionally replaces them with specialLayer, draws them onto output and
     * records the task, then starts the reveal animation or invalidates.
     */
    public void fillAt(final int px, final int py) {
        if (state != FillerState.COLORING) return;
        if (selectedItem == null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyNoNumberSelected();
                }
            });
            return;
        }
        final NumberConfigItem item = selectedItem;
        if (item.isFinished()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemFinished();
                }
            });
            return;
        }
        // Ending the reveal clears animMask and pendingTask through its final update, and ending
        // the blink leaves the hint visible, so the new fill starts from a clean state.
        if (animMaskAnimator != null && animMaskAnimator.isRunning()) {
            animMaskAnimator.end();
        }

        if (blinkAnimator != null && blinkAnimator.isRunning()) {
            blinkAnimator.end();
        }
        if (!isMainThread()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    fillAt(px, py);
                }
            });
        } else {
            // Checked again because the state can change while this call waits in the main queue.
            if (state != FillerState.COLORING) return;

            // Only areas still uncolored for this item are candidates, so a tap on an already
            // filled area finds a nearby uncolored one or nothing.
            Set<Integer> remaining = item.getUnColoredIndexes();
            int brushSize = currentBrushSize();
            Area area = findArea(px, py, brushSize, remaining);
            // With no candidate within the brush radius, the listener's onComplete is posted
            // instead of a fill.
            if (area == null) {
                if (listener == null) {
                    return;
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyComplete();
                    }
                });
                return;
            }

            FillTask task = new FillTask(px, py);
            task.area = area;
            task.areaIndex = area.index;
            task.color = area.color;
            Rect areaRect = area.bounds();
            areaLayer.eraseColor(Color.TRANSPARENT);
            int height = area.height();
            int width = area.width();

            // Packs the area's bounding box into FILL_PIXELS with row stride width: task.color
            // where the map key is this area, transparent elsewhere. For an area with left 10, top
            // 20 and width 5, map pixel (12, 21) goes to index 1 * 5 + 2 = 7.
            for (int m = 0; m < height; m++) {
                for (int n = 0; n < width; n++) {
                    int pixelIdx = m * width + n;
                    int mapIdx = (area.top + m) * mapWidth + area.left + n;
                    if (AREA_IDS[mapIdx] == area.index) {
                        FILL_PIXELS[pixelIdx] = task.color;
                    } else {
                        FILL_PIXELS[pixelIdx] = Color.TRANSPARENT;
                    }
                }
            }
            areaLayer.setPixels(FILL_PIXELS,
                    0,                 // offset within the array
                    area.width(),    // stride; the array "row width". pixels pitch
                    area.left,       // x
                    area.top,       // y
                    area.width(),
                    area.height());       // height
            if (specialLayer != null) {
                // SRC_IN draws specialLayer only where areaLayer is already opaque, replacing the
                // flat color while keeping the area's shape.
                specialPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                areaCanvas.drawBitmap(specialLayer, area.bounds(), area.bounds(), specialPaint);
                specialPaint.setXfermode(null);
            }
            if (animEnabled && animMask != null) {
                // The reveal mask starts as the hint pixels inside this area (DST_IN with
                // areaLayer), so it covers the fresh color until the animator erases it outward
                // from the tap point.
                animMask.eraseColor(Color.TRANSPARENT);
                animCanvas.drawBitmap(hintLayer, areaRect, areaRect, animPaint);
                animPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                animCanvas.drawBitmap(areaLayer, areaRect, areaRect, animPaint);
                animPaint.setXfermode(null);
            }
            // Drawing the whole bounds leaves neighbouring colors intact, because areaLayer is
            // transparent outside the area.
            outputCanvas.drawBitmap(areaLayer, areaRect, areaRect, fillPaint);
            // Recording happens before the animation starts, so progress and auto-advance do not
            // wait for the reveal.
            recordTask(task);
            if (animEnabled && animMask != null) {
                // While animating, AreaAnimUpdateListener drives the redraws instead of the call
                // below.
                pendingTask = task;
                animMaskAnimator.setDuration(estimateDuration(area)).start();
                return;
            }
            invalidateLater();
        }
    }

    /**
     * True when every recorded fill has been written by saveWork.
     */
    public boolean isSaved() {
        return coloredCount == savedCount;
    }

    public boolean isColoring() {
        synchronized (state) {
            return state == FillerState.COLORING;
        }
    }

    /**
     * Grows from 400 ms with the area's share of the map: a 100 x 50 area on a 500 x 500 map gives
     * 5000 / 250000 = 0.02, so 6 + 400 = 406 ms, and an area spanning the whole map gets 700 ms.
     */
    public final int estimateDuration(Area area) {
        if (area == null) return 400;
        float factor = 1f * area.width() * area.height() / (mapWidth * mapHeight);
        return (int) (factor * 300) + 400;
    }

    /**
     * Shrinks the brush as the zoom grows, by the square root of scale / baseScale, clamped to
     * MIN_BRUSH..MAX_BRUSH. A ratio of 4 gives 30 / 2 = 15; a ratio of 9 gives 10, raised to 12; a
     * ratio of 0.25 gives 60, lowered to 30.
     */
    public final int currentBrushSize() {
        float factor = scale / baseScale;
        int brushSize = (int) (MAX_BRUSH / (float) Math.sqrt(factor));
        brushSize = brushSize > MAX_BRUSH ? MAX_BRUSH : brushSize;
        brushSize = brushSize < MIN_BRUSH ? MIN_BRUSH : brushSize;
        return brushSize;
    }

    public void notifyComplete() {
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    /**
     * Finds an area of the selected item near a map pixel by flood-searching outward over
     * 4-neighbours within a disc of radius brushSize. It returns the first pixel whose key is in
     * remaining and has an Area, or null when none is reached, the pixel lies outside the map or
     * the search fails.
     */
    public Area findArea(int px, int py, int brushSize, Set<Integer> remaining) {
        if (px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) return null;
        brushSize = brushSize > MAX_BRUSH ? MAX_BRUSH : brushSize;
        brushSize = brushSize < MIN_BRUSH ? MIN_BRUSH : brushSize;
        try {
            visited.clear();
            searchQueue.clear();
            //BFS 进行填色区域查找
            searchQueue.push(py * mapWidth + px);
            int br2 = brushSize * brushSize;
            while (!searchQueue.isEmpty()) {
                int offset = searchQueue.pollFirst();
                if (visited.get(offset) != null) continue;
                int key = AREA_IDS[offset];
                // A pixel is tested before the distance check, so the search reaches one ring past
                // the radius: with brushSize 12, (px + 13, py) is tested but not expanded.
                if (remaining.contains(key)) {
                    Area area = areas.get(key);
                    if (area != null) {
                        return area;
                    }
                }
                // A pixel is marked only when taken from the queue, so it can be queued more than
                // once before then; later copies are skipped.
                visited.put(offset, true);
                int x = offset % mapWidth;
                int y = offset / mapWidth;
                int dist2 = (px - x) * (px - x) + (py - y) * (py - y);
                if (dist2 > br2) {
                    continue;
                }
                if (x > 0 && visited.get(offset - 1) == null) {
                    searchQueue.add(offset - 1);
                }
                if (x < mapWidth - 1 && visited.get(offset + 1) == null) {
                    searchQueue.add(offset + 1);
                }
                if (y > 0 && visited.get(offset - mapWidth) == null) {
                    searchQueue.add(offset - mapWidth);
                }
                if (y < mapHeight - 1 && visited.get(offset + mapWidth) == null) {
                    searchQueue.add(offset + mapWidth);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            LogHelper.log(Log.WARN, "NumberFiller", "searchFillArea fail", e);
        }
        return null;
    }

    /**
     * Repeats fillAt's pixel steps for a saved task, without animation or recording, so that share
     * replay rebuilds output in the original order; it acts only in SHARING.
     */
    public final void replayTask(FillTask task) {
        if (FillerState.SHARING == state && task != null && task.area != null) {
            try {
                Rect areaRect = task.area.bounds();
                areaLayer.eraseColor(Color.TRANSPARENT);
                int height = task.area.height();
                int width = task.area.width();
                for (int m = 0; m < height; m++) {
                    for (int n = 0; n < width; n++) {
                        int idx = m * width + n;
                        int mapIdx = (task.area.top + m) * mapWidth + task.area.left + n;
                        if (AREA_IDS[mapIdx] == task.area.index) {
                            FILL_PIXELS[idx] = task.color;
                        } else {
                            FILL_PIXELS[idx] = Color.TRANSPARENT;
                        }
                    }
                }
                areaLayer.setPixels(FILL_PIXELS,
                        0,                 // offset within the array
                        task.area.width(),    // stride; the array "row width". pixels pitch
                        task.area.left,       // x
                        task.area.top,       // y
                        task.area.width(),
                        task.area.height());       // height
                if (specialLayer != null) {
                    specialPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    areaCanvas.drawBitmap(specialLayer, task.area.bounds(), task.area.bounds(), specialPaint);
                    specialPaint.setXfermode(null);
                }
                outputCanvas.drawBitmap(areaLayer, areaRect, areaRect, fillPaint);
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.log(Log.WARN, "NumberFiller", "fillTask failed", e);
            }
        }
    }

    /**
     * The state is stored before the redraw and the listener notice are queued, so both see the
     * new value.
     */
    public final void setViewState(FillerState newState) {
        synchronized (state) {
            this.state = newState;
        }
        invalidateLater();
        if (listener != null) {
            runOnMainThread(new StateChangedTask(newState));
        }
    }

    public final Area getNextUncoloredArea() {
        NumberConfigItem item = selectedItem;
        if (item == null) {
            return null;
        }
        return item.getNextUncolored();
    }

    /**
     * Returns the center of the next uncolored area of the selection, or null when nothing is
     * selected or nothing remains.
     */
    public PointF getNextUncoloredPoint() {
        Area area = getNextUncoloredArea();
        if (area == null) {
            return null;
        }
        return area.center;
    }

    /**
     * Draws each uncolored area's label at its center, in numberColor for the selected number and
     * dimNumberColor otherwise. Colored areas, centers outside visibleRect and, unless
     * showAllNumbers is set, areas smaller than numberMinSize are skipped. The white shadow keeps
     * labels readable over color.
     */
    public final void drawNumbers(Canvas canvas) {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(2f, 0, 0, Color.WHITE);
        int curNum = selectedItem != null ? selectedItem.getNumber() : -1;
        synchronized (unColoredAreas) {
            for (Area area : unColoredAreas) {
                // The break ends the whole loop at the first small area, so this is only correct
                // when the order from refreshUnColored puts larger sizes first.
                if (area.size < numberMinSize && !showAllNumbers) {
                    break;
                }
                PointF p = area.center;
                if (p == null || area.colored) {
                    continue;
                }
                if ((area.size < numberMinSize && !showAllNumbers) || !visibleRect.contains(p.x, p.y)) {
                    continue;
                }
                boolean selected = selectedItem != null && area.number == curNum;
                textPaint.setColor(selected ? numberColor : dimNumberColor);
                textPaint.setTextSize(area.textSize);
                canvas.drawText(area.label, p.x, p.y + area.textOffset, textPaint);
            }
        }
    }

    /**
     * Asks config for the item after current and selects its number; nothing happens when getNext
     * returns null.
     */
    public final void selectNextNumber(NumberConfigItem current) {
        NumberConfigItem next = config.getNext(current);
        if (next != null) {
            selectNumber(next.getNumber());
        }
    }

    /**
     * The minimum label size is 8 dp divided by scale: at 320 dpi that is 16 px, and at scale 2 it
     * becomes 8. Every label is shown once scale passes 85% of the limit, e.g. 3.5 / 4 = 0.875.
     */
    public void setViewport(float scale, RectF rect, float baseScale, float scaleLimit) {
        visibleRect.set(rect);
        this.scale = scale;
        this.numberMinSize = dpToPx(8, context) / this.scale;
        this.zoomLimit = scaleLimit;
        this.baseScale = baseScale;
        this.showAllNumbers = this.scale / scaleLimit > 0.85f;
        this.invalidateLater();
    }

    /**
     * Tears down on the fill thread: it sets DESTROYED, drops the listener, clears pending work on
     * both handlers and releases canvases and bitmaps. The state is checked again after the hop
     * because an earlier queued destroy may already have run.
     */
    public void destroy() {
        if (state != FillerState.DESTROYED) {
            if (!isFillThread()) {
                runOnFillThread(new DestroyTask());
            } else {
                if (state != FillerState.DESTROYED) {
                    setViewState(FillerState.DESTROYED);
                    setListener(null);
                    // The handlers are static, so this removes pending runnables and messages
                    // posted by every filler, not just this one.
                    FILL_HANDLER.removeCallbacksAndMessages(null);
                    MAIN_HANDLER.removeCallbacksAndMessages(null);
                    outputCanvas = null;
                    areaCanvas = null;
                    animCanvas = null;
                    if (page != null) {
                        recycleBitmap(page);
                        page = null;
                    }
                    if (output != null) {
                        recycleBitmap(output);
                        output = null;
                    }
                    if (areaLayer != null) {
                        recycleBitmap(areaLayer);
                        areaLayer = null;
                    }
                    if (hintLayer != null) {
                        recycleBitmap(hintLayer);
                        hintLayer = null;
                    }
                    if (animMask != null) {
                        recycleBitmap(animMask);
                        animMask = null;
                    }
                    if (specialLayer != null) {
                        recycleBitmap(specialLayer);
                        specialLayer = null;
                    }
                }
            }
        }
    }

    public void setAnimEnabled(boolean isEnabled) {
        this.animEnabled = isEnabled;
    }

    public void setBlinkEnabled(boolean isEnabled) {
        this.blinkEnabled = isEnabled;
        if (isEnabled) {
            restartBlink();
        }
    }

    /**
     * Reports the current state to the new listener straight away, so a listener attached late
     * still learns it.
     */
    public void setListener(NumberFillerListener listener) {
        this.listener = listener;
        runOnMainThread(new StateNotifyTask());
    }

    /**
     * Scans AREA_IDS once, creating an Area at the first pixel of each non-zero key and adding
     * every later pixel to it. On a 1000 x 800 map, i = 2005 is x 5, y 2.
     */
    public final void buildAreaMap() {
        TimingLogger logger = new TimingLogger("NumberFiller", "areaMap");
        logger.addSplit("start");
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            int key = AREA_IDS[i];
            if (key != 0) {
                int x = i % mapWidth;
                int y = i / mapWidth;
                Area area = areas.get(key);
                if (area == null) {
                    area = new Area(key, x, y);
                    areas.put(key, area);
                } else {
                    area.addPixel(x, y);
                }
            }
        }
        logger.addSplit("create");
        logger.dumpToLog();
    }

    /**
     * Moves INIT through LOADING to COLORING on the fill thread. It decodes map.png at sampleSize,
     * copies its pixels into AREA_IDS as area keys, builds areas, parses the number config,
     * restores saved tasks, then allocates layers, canvases and animators. Calling it in any other
     * state throws.
     */
    public final void initialize() throws FillerException, IOException {
        if (state != FillerState.INIT) {
            throw new FillerException("init() Invalid state." + state);
        }
        setViewState(FillerState.LOADING);
        TimingLogger logger = new TimingLogger("NumberFiller", "init");

        File mapFile = new File(workDir, "map.png");
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        factoryOptions.inMutable = true;
        // Decoding at sampleSize has to yield exactly the map size derived from the page;
        // otherwise the keys would not line up with output, and the size check below fails the
        // load.
        factoryOptions.inSampleSize = sampleSize;
        factoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap map = BitmapFactory.decodeFile(mapFile.toString(), factoryOptions);
        if (map == null) {
            throw new FillerException("map load failed");
        }

        if (mapWidth != map.getWidth() || mapHeight != map.getHeight()) {
            throw new FillerException("Invalid mapSize," + " expected:" + mapWidth + "x" + mapHeight + "," + " got:" + map.getWidth() + "x" + map.getHeight());
        }
        logger.addSplit("loadMap");

        // Each ARGB pixel value becomes an area key; fully transparent black is 0, which means no
        // area.
        map.getPixels(AREA_IDS, 0, mapWidth, 0, 0, mapWidth, mapHeight);
        logger.addSplit("getMapPixels");

        buildAreaMap();
        logger.addSplit("createAreaMap");

        config = NumberConfig.parse(new File(workDir, "color_number_conf.json"), areas);
        logger.addSplit("loadNumberConfig");

        if (output != null) {
            // Saved tasks are reloaded only together with a saved output, which already holds
            // their colors; marking their areas colored keeps config in step with it.
            fillTasks = FillTask.loadTaskList(new File(workDir, "task"), areas);
            for (FillTask task : fillTasks) {
                config.setColored(task.area);
            }
        } else {
            fillTasks = new ArrayList<>();
        }
        logger.addSplit("loadTaskList");

        if (output == null) {
            output = createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
        }
        if (output == null) {
            throw new FillerException("init output failed");
        }
        logger.addSplit("createOutput");

        // Once AREA_IDS holds the keys the map pixels are no longer needed, so the bitmap is
        // cleared and reused as areaLayer.
        clearBitmap(map);
        areaLayer = map;
        hintLayer = createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
        if (areaLayer == null || hintLayer == null) {
            throw new FillerException("init areaMask, areaOutput, hintLayer failed");
        }
        specialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaCanvas = new Canvas(areaLayer);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outputCanvas = new Canvas(output);

        // Animation buffers are optional: an OutOfMemoryError here turns animation off instead of
        // failing initialization.
        if (animEnabled) {
            try {
                animMask = createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
                animPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                animCanvas = new Canvas(animMask);
                animMaskAnimator = ValueAnimator.ofFloat(0, 1);
                animMaskAnimator.addUpdateListener(animMaskListener);
                animMaskAnimator.addListener(animNoopListener);
            } catch (OutOfMemoryError err) {
                if (animMask != null) {
                    recycleBitmap(animMask);
                }
                animMask = null;
                animMaskAnimator = null;
                animEnabled = false;
                LogHelper.log(Log.WARN, "NumberFiller", "init filler anim fail", err);
            }
        }

        File specialFile = new File(workDir, "special.png");

        if (specialFile.exists()) {
            try {
                // special.png is decoded without subsampling, unlike the map.
                factoryOptions.inSampleSize = 1;
                specialLayer = BitmapFactory.decodeFile(specialFile.toString(), factoryOptions);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }

        // Runs through the values 0 to 3 over 600 ms; BlinkUpdateListener shows the hint on odd
        // values, which gives hide, show, hide, show.
        blinkAnimator = ValueAnimator.ofInt(0, 3);
        blinkAnimator.setDuration(600);
        blinkAnimator.addUpdateListener(blinkListener);
        blinkAnimator.addListener(animEndListener);
        logger.addSplit("createOtherBitmaps");
        logger.dumpToLog();
        setViewState(FillerState.COLORING);
        // Selecting the first number and building the label list happen on the main thread after
        // COLORING is announced.
        runOnMainThread(new InitDoneTask());
    }

    /**
     * Counts each area once; already colored areas and areas without a number are ignored. It then
     * marks the area in config, appends the task for saving and replay, refreshes the label list,
     * posts progress and checks whether the number is finished.
     */
    public final void recordTask(FillTask task) {
        if (task == null || task.area == null || task.area.number == null) return;
        if (task.area.colored) {
            return;
        }
        hasColored = true;
        synchronized (progressLock) {
            coloredCount++;
        }

        NumberConfigItem item = config.get(task.area.number);
        if (item == null) return;
        config.setColored(task.area);
        synchronized (fillTasks) {
            fillTasks.add(task);
        }
        refreshUnColored();
        if (listener != null) {
            runOnMainThread(new ProgressTask(item));
        }
        checkItemFinished(item);
    }

    /**
     * For a finished item, the next number is selected after 500 ms when autoAdvance is on and
     * work remains. The listener hears onNumberFinished and, once everything is done,
     * onAllFinished, which also starts saveAndShare.
     */
    public final void checkItemFinished(NumberConfigItem item) {
        if (item != null && item.isFinished()) {
            boolean allFinished = config.isAllFinished();
            if (!allFinished && autoAdvance) {
                MAIN_HANDLER.postDelayed(new NextNumberTask(item), 500);
            }
            if (listener != null) {
                runOnMainThread(new NumberFinishedTask(item));
                if (allFinished) {
                    runOnMainThread(new AllFinishedTask());
                }
            }
        }
    }

    /**
     * Starts replay from the first task. It needs SHARING, clears output so the picture rebuilds
     * from blank, and runs the first step after 400 ms.
     */
    public void startShare() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    startShare();
                }
            });
        } else {
            if (FillerState.SHARING == state) {
                sharePlaying = true;
                shareIndex = 0;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyShareBegin();
                    }
                });
                clearBitmap(output);
                invalidateLater();
                MAIN_HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareStep();
                    }
                }, 400);
            }
        }
    }

    public void resumeShare() {
        shareStep();
    }

    public void scheduleShareStep() {
        shareStep();
    }

    public void notifyShareBegin() {
        if (listener != null) {
            listener.onShareBegin();
        }
    }

    public void notifyShareFinished() {
        if (listener != null) {
            listener.onShareFinished();
        }
    }

    /**
     * Acts only from COLORING; after a successful save, ShareAfterSaveCallback switches to
     * SHARING.
     */
    public void saveAndShare() {
        if (state == FillerState.COLORING) {
            saveWork(new ShareAfterSaveCallback());
        }
    }

    /**
     * Runs saveToGallery on the IO scheduler; errors are passed to ErrorLogConsumer.
     */
    public void saveToGalleryAsync() {
        Completable
                .fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        saveToGallery();
                    }
                })
                .subscribeOn(ClientProvider.getIoScheduler())
                .subscribe(SuccessAction.INSTANCE, ErrorLogConsumer.INSTANCE);
    }

    public void saveToGallery() {
        if (context != null) {
            WorkRepository.deleteAllWorkFiles(context, workId);
        }
    }

    /**
     * Persists the work on the fill thread as three files: a flattened work.png, the raw output
     * and the task list. It skips writing when nothing changed since the last save, and reports
     * through the callback and the listener on the main thread.
     */
    public void saveWork(final SaveCallback callback) {
        if (!isFillThread()) {
            runOnFillThread(new SaveOnFillThreadTask(callback));
            return;
        }
        // Nothing has been recorded since the last save, so success is reported without writing.
        if (coloredCount == savedCount) {
            runOnMainThread(new SaveAlreadyDoneTask(this, callback));
            return;
        }
        try {
            if (output == null || page == null) {
                throw new FillerException("invalid state. output or page is null");
            }

            // 保存图像; 保存任务列表；
            int count = coloredCount;

            // The count was captured before writing, so fills recorded meanwhile keep coloredCount
            // ahead of savedCount and are written by the next save.
            Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Bitmap bmp = createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
            Rect pageRect = new Rect(0, 0, mapWidth, mapHeight);
            Canvas can = new Canvas(bmp);
            // work.png is map-sized: white first, then output at 1:1, then the page scaled down
            // from dstRect to the map size.
            can.drawColor(Color.WHITE);

            synchronized (output) {
                can.drawBitmap(output, srcRect, pageRect, bmpPaint);
            }
            can.drawBitmap(page, dstRect, pageRect, bmpPaint);
            saveBitmap(new File(workDir, "work.png"), bmp);
            recycleBitmap(bmp);

            synchronized (output) {
                // The raw output goes under the name loadFiller looks for, so the next load
                // restores the colors at map resolution.
                saveBitmap(new File(workDir, "output"), output);
            }

            synchronized (fillTasks) {
                // The task list goes to the file that initialize reloads, and only when the output
                // file exists.
                FillTask.saveTaskList(new File(workDir, "task"), fillTasks);
            }
            // Set only after all three writes succeed, so a failed save leaves isSaved false.
            savedCount = count;
            runOnMainThread(new SaveSuccessTask(this, callback));
            runOnMainThread(new ListenerReadyTask());
        } catch (Exception e) {
            e.printStackTrace();
            runOnMainThread(new SaveErrorTask(this, callback, e));
            runOnMainThread(new ExceptionTask(e));
            LogHelper.log(Log.WARN, "NumberFiller", " save fail", e);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            System.gc();
            runOnMainThread(new SaveOomTask(this, callback, err));
            runOnMainThread(new OomErrorTask(err));
            LogHelper.log(Log.WARN, "NumberFiller", "save fail", err);
        }

    }

    /**
     * Reports a save exception to the listener, with a null Error.
     */
    public class ExceptionTask implements Runnable {
        private final Exception e;

        public ExceptionTask(Exception e) {
            this.e = e;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onError(NumberFiller.this, e, null);
            }
        }
    }

    /**
     * Reports a save OutOfMemoryError to the listener, with a null Exception.
     */
    public class OomErrorTask implements Runnable {
        private final OutOfMemoryError error;

        public OomErrorTask(OutOfMemoryError error) {
            this.error = error;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onError(NumberFiller.this, null, error);
            }
        }
    }

    public class StateChangedTask implements Runnable {
        private final FillerState newState;

        public StateChangedTask(FillerState newState) {
            this.newState = newState;

        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onStateChanged(newState);
            }
        }
    }

    public class AllFinishedTask implements Runnable {

        @Override
        public void run() {
            if (listener != null) {
                listener.onAllFinished(NumberFiller.this);
                // Saving and sharing follow onAllFinished only when a listener is set.
                NumberFiller.this.saveAndShare();
            }
        }
    }

    public class NumberFinishedTask implements Runnable {
        private final NumberConfigItem item;

        public NumberFinishedTask(NumberConfigItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onNumberFinished(NumberFiller.this, item.getNumber());
            }
        }
    }

    public class NextNumberTask implements Runnable {
        private final NumberConfigItem item;

        public NextNumberTask(NumberConfigItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            selectNextNumber(item);
        }
    }

    public class ProgressTask implements Runnable {
        private final NumberConfigItem item;

        public ProgressTask(NumberConfigItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onProgress(NumberFiller.this, item.getNumber(), item.getProgress().getPercent());
            }
        }
    }

    /**
     * Acts only in COLORING. Choosing the current number again only restarts the blink; otherwise
     * the item is looked up on the main thread, and unknown numbers are ignored.
     */
    public void selectNumber(int number) {
        if (FillerState.COLORING == state) {
            if (selectedItem != null && number == selectedItem.getNumber()) {
                restartBlink();
                return;
            }
            if (!isMainThread()) {
                runOnMainThread(new SelectNumberTask(number));
            } else {
                // Checked again because the selection may have changed while the call was queued.
                if (selectedItem == null || number != selectedItem.getNumber()) {
                    NumberConfigItem item = config.get(number);
                    if (item == null) return;
                    selectItem(item);
                }
            }
        }
    }

    /**
     * Runs on the main thread at the end of initialize: selects the first number config offers and
     * fills the label list.
     */
    public class InitDoneTask implements Runnable {

        @Override
        public void run() {
            selectNextNumber(null);
            refreshUnColored();
        }
    }

    public class InvalidateTask implements Runnable {

        @Override
        public void run() {
            invalidateSelf();
        }
    }

    public class NumberSelectedTask implements Runnable {
        private final NumberConfigItem item;

        public NumberSelectedTask(NumberConfigItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onNumberSelected(NumberFiller.this, item.getNumber());
            }
        }
    }

    public class SelectNumberTask implements Runnable {
        private final int number;

        public SelectNumberTask(int number) {
            this.number = number;
        }

        @Override
        public void run() {
            selectNumber(number);
        }
    }

    public class SetAreasTask implements Runnable {
        private final ArrayList areas;

        public SetAreasTask(ArrayList areas) {
            this.areas = areas;
        }

        @Override
        public void run() {
            refreshAreaMask(areas);
        }
    }

    public class DestroyTask implements Runnable {
        @Override
        public void run() {
            destroy();
        }
    }

    public class StateNotifyTask implements Runnable {

        @Override
        public void run() {
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Moves to SHARING only if the state is still COLORING when the save reports back; a failed
     * save leaves the state as it was.
     */
    public class ShareAfterSaveCallback implements SaveCallback {

        @Override
        public void onSaved() {
            if (state == FillerState.COLORING) {
                setViewState(FillerState.SHARING);
                saveToGalleryAsync();
            }
        }

        @Override
        public void onSaveError(Error err, Exception e) {
            //no op
        }
    }

    /**
     * Makes sure the hint is visible after a blink ends, including a blink ended early on a hidden
     * step.
     */
    public class AnimEndListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (!hintVisible) {
                hintVisible = true;
                invalidateLater();
            }
        }
    }

    public class BlinkUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Redraws only when visibility actually changes, not on every frame.
            int step = (Integer) animation.getAnimatedValue();
            boolean shouldHint = step % 2 == 1;
            if (shouldHint != hintVisible) {
                hintVisible = shouldHint;
                invalidateLater();
            }
        }
    }

    /**
     * Each frame erases a growing circle from animMask around the tap point. The radius is the
     * area's bounding diagonal times the animated fraction: a 30 x 40 area has a diagonal of 50,
     * so at 0.5 the radius is 25. At 1 the circle covers the whole bounds from any point inside
     * them.
     */
    public class AreaAnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float factor = (float) animation.getAnimatedValue();
            // The final frame, a change of state or a missing task clears the mask and ends the
            // reveal.
            if (factor >= 1 || FillerState.COLORING != state || pendingTask == null) {
                if (animMask == null) {
                    return;
                }
                animMask.eraseColor(Color.TRANSPARENT);
                pendingTask = null;
                invalidateLater();
                return;
            }
            TimingLogger logger = new TimingLogger("NumberFiller", "updateAreaAniMask");
            long t = System.nanoTime();
            FillTask task = pendingTask;
            int width = task.area.width();
            int height = task.area.height();
            float r = (float) Math.sqrt(width * width + height * height);
            r *= factor;
            synchronized (animMask) {
                animPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                animCanvas.drawCircle(task.pointX, task.pointY, r, animPaint);
                animPaint.setXfermode(null);
            }
            long dt = (System.nanoTime() - t) / 1000000;
            logger.addSplit("ani");
            logger.dumpToLog();
            // A frame slower than 5 ms ends the animator; ending jumps it to its final value,
            // whose update takes the clearing branch above.
            if (dt > 5) {
                animMaskAnimator.end();
            }
            invalidateLater();
        }
    }

    public class NoopAnimatorListener implements Animator.AnimatorListener {
        public NoopAnimatorListener(NumberFiller filler) {
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Controls the 500 ms automatic move to the next number in checkItemFinished.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }
}
