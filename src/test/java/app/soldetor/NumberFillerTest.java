/*
 * Checks the colouring engine as the colouring page uses it, under Robolectric with native
 * graphics so bitmaps hold real pixels. Each test copies the t_page1 files into a fresh work
 * folder, opens the work through ColoringViewModel and records every listener call as a string in
 * events. It then acts through a real PhotoView or by calling the filler directly, and reads
 * pixels from output and hintLayer, the progress figures and the recorded events. Taps travel from
 * the view's single-tap callback through toMapCoords into fillAt, the same path a finger on screen
 * takes. setUp resets the app singletons before each test.
 */
package app.soldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.syrovio.paint.coloring.View.colornumber.ButtonHintTool;
import com.syrovio.paint.coloring.View.colornumber.PanelColorNumber;
import com.syrovio.paint.coloring.View.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.FileUtils;
import app.viewmodel.ColoringViewModel;
import map.markers.MarkerStyle;
import gesture.PhotoGestureAdapter;
import testsupport.AppTestSupport;

/**
 * The colouring engine as the colouring page joins it: ColoringViewModel opens the work, the
 * filler draws into a PhotoView whose taps go to fillAt. t_page1 is 64x64 (map 32x32): number 1 is
 * the left half (E6194B) and the bottom-right square (4363D8), number 2 the top-right square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NumberFillerTest {
    private Application app;
    /**
     * Replaced by every call to open; tests read its fields, such as output, areas and
     * selectedItem, directly.
     */
    private NumberFiller filler;
    private PhotoView photoView;
    /**
     * Synchronized because listener calls may be added from another thread while await polls the
     * list from the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Copies page.png, map.png and color_number_conf.json from the test resources under
     * /pages/<page>/ into the work folder. Files.copy without a replace option throws if a target
     * already exists, so each test uses its own work id. A missing resource gives a null stream,
     * and Files.copy then throws NullPointerException.
     */
    private void copyPage(String page, String workId) throws Exception {
        File folder = new File(FileUtils.getWorkFolder(app, workId));
        folder.mkdirs();
        for (String name : new String[]{"page.png", "map.png", "color_number_conf.json"}) {
            try (InputStream in = getClass().getResourceAsStream("/pages/" + page + "/" + name)) {
                Files.copy(in, new File(folder, name).toPath());
            }
        }
    }

    /** Opens the work as the colouring page does and shows it in a 64x64 PhotoView. */
    private void open(String workId) throws Exception {
        ColoringViewModel viewModel = new ColoringViewModel(app);
        viewModel.openSession(app, workId);
        // openSession loads off the calling thread, so the test polls until result holds the
        // filler.
        assertTrue("loaded", await(() -> viewModel.result.getValue() != null));
        filler = viewModel.result.getValue();
        // Cleared so that a second open of the same work, as in savedWorkReopensWithItsFills,
        // cannot be satisfied by the COLORING event of the earlier session.
        events.clear();
        // A dynamic proxy answers every listener method. It records the method name followed by
        // each argument other than the filler, so a progress call with 1 and 50.0 is stored as
        // "onProgress 1 50.0". It returns null, which only suits methods that return void or an
        // object; a primitive return type would throw NullPointerException.
        filler.setListener((NumberFiller.NumberFillerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{NumberFiller.NumberFillerListener.class}, (proxy, method, args) -> {
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        if (!(arg instanceof NumberFiller)) event.append(' ').append(arg);
                    }
                    events.add(event.toString());
                    return null;
                }));
        // Both the COLORING state and a selected number are needed before a tap can fill anything.
        assertTrue("colouring", await(() -> events.contains("onStateChanged COLORING") && filler.selectedItem != null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        photoView = new PhotoView(activity, null);
        // A 64x64 view for the 64x64 page makes the fitted scale 1, so the view coordinates passed
        // to tap equal page coordinates.
        activity.setContentView(photoView, new ViewGroup.LayoutParams(64, 64));
        photoView.setImageDrawable(filler);
        // Lets layout run and the view fit the drawable before any touch arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        photoView.setPhotoViewGestureListener(new PhotoGestureAdapter() {
            @Override
            public void onSingleTap(float imgX, float imgY, float x, float y) {
                // The callback hands over page coordinates, and toMapCoords turns them into
                // coordinates on the 32x32 map, x first, before fillAt uses them.
                int[] coords = filler.toMapCoords((int) imgX, (int) imgY);
                filler.fillAt(coords[0], coords[1]);
            }
        });
    }

    /**
     * Sends a down and an up at the same point 50 ms apart. idle then runs whatever the gesture
     * posted to the main looper, so the assertions that follow see its effect.
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The output bitmap is the size of the map, half the page, so page (47, 47) reads output pixel
     * (23, 23).
     */
    private int outputAt(int pageX, int pageY) {
        return filler.output.getPixel(pageX / 2, pageY / 2);
    }

    @Test
    public void openSessionLoadsTheWorkAndSelectsTheFirstNumber() throws Exception {
        // ids an earlier, larger picture left past this map's end are not areas of this one
        Arrays.fill(NumberFiller.AREA_IDS, 32 * 32, NumberFiller.AREA_IDS.length, 0xFF123456);
        copyPage("t_page1", "w_open");
        open("w_open");
        // Three areas over two numbers, with number 1 selected first. The filled entries past 1024
        // added no areas, and with nothing coloured the progress is 0.
        assertEquals(3, filler.areas.size());
        assertEquals(Integer.valueOf(1), filler.selectedItem.getNumber());
        assertEquals(2, filler.getUnfinishedProgress().size());
        assertEquals(0, filler.getProgress());
    }

    @Test
    public void workWithoutItsMapReportsTheLoadError() throws Exception {
        copyPage("t_page1", "w_broken");
        // Without map.png the load fails: the error message is posted and busy is cleared.
        new File(FileUtils.getWorkFolder(app, "w_broken"), "map.png").delete();
        ColoringViewModel viewModel = new ColoringViewModel(app);
        viewModel.openSession(app, "w_broken");
        assertTrue(await(() -> "map not exists".equals(viewModel.errorMessage.getValue())));
        assertFalse(viewModel.busy);
    }

    @Test
    public void pickingANumberOnThePanelShadesItsAreas() throws Exception {
        copyPage("t_page1", "w_pick");
        open("w_pick");
        PanelColorNumber panel = new PanelColorNumber(app, null);
        // Panel clicks go straight to selectNumber.
        panel.setClickListener(filler::selectNumber);
        panel.setProgressList(filler.getUnfinishedProgress());
        // Number 1 is selected at open, so map pixel (4, 16), inside the left half, already
        // carries the hint colour.
        assertEquals(NumberFiller.HINT_COLOR, filler.hintLayer.getPixel(4, 16));
        // progressViews is looked up by number, so clicking the view for 2 selects number 2.
        panel.progressViews.get(2).performClick();
        assertTrue(events.contains("onNumberSelected 2"));
        // The shading moves to map pixel (23, 7) in the top-right square, and the left half is
        // cleared to 0.
        assertEquals(NumberFiller.HINT_COLOR, filler.hintLayer.getPixel(23, 7));
        assertEquals(0, filler.hintLayer.getPixel(4, 16));
        // a hint pattern from the settings replaces the grey inside the same areas
        filler.setPattern(MarkerStyle.findByName("default").getBitmap());
        // With a pattern, the shaded pixel becomes opaque and differs from HINT_COLOR, while the
        // areas of other numbers stay empty.
        assertEquals(255, Color.alpha(filler.hintLayer.getPixel(23, 7)));
        assertTrue(filler.hintLayer.getPixel(23, 7) != NumberFiller.HINT_COLOR);
        assertEquals(0, filler.hintLayer.getPixel(4, 16));
    }

    @Test
    public void dragPansTheZoomedPictureAndAFlingCarriesItOn() throws Exception {
        copyPage("t_page1", "w_pan");
        open("w_pan");
        // At 2x about (32, 32), the picture is 128 pixels wide and its left edge sits at 32 - 2 *
        // 32 = -32.
        photoView.zoomTo(2f, 32, 32, false);
        long t = SystemClock.uptimeMillis();
        photoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 32, 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 32, 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 32, 0));
        // The drag covers 20 pixels to the right, from x 20 to x 40, so the left edge moves from
        // -32 to -12.
        assertEquals(-12, photoView.getDisplayRect().left, 0.01);
        photoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 40, 32, 0));
        // After the up, 300 ms of animation let the fling keep moving the picture to the right.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(photoView.getDisplayRect().left > -12);
    }

    @Test
    public void smallPictureInALargeViewZoomsWithinItsFit() throws Exception {
        copyPage("t_page1", "w_small");
        open("w_small");
        // the 64x64 page fits a 640x640 view at 10x, past the usual 8x limit
        photoView.getLayoutParams().width = photoView.getLayoutParams().height = 640;
        photoView.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 64-pixel page fitted into 640 pixels gives a minimum scale of 640 / 64 = 10.
        assertEquals(10, photoView.getMinScale(), 0.01);
        photoView.animateCenterTo(47, 47);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Centring on (47, 47) animates for a second, and the scale ends at the fitted 10, not
        // below it.
        assertEquals(10, photoView.getScale(), 0.01);
    }

    @Test
    public void tapInsideAnAreaOfTheSelectedNumberFillsItAndProgressFollows() throws Exception {
        copyPage("t_page1", "w_tap");
        open("w_tap");
        // Page (8, 32) lies in the left half, an area of the selected number 1.
        tap(8, 32);
        assertEquals(Color.parseColor("#F4A460"), outputAt(8, 32));
        // The bottom-right square, the other area of number 1, stays transparent: a tap fills only
        // the area under it.
        assertEquals(0, Color.alpha(outputAt(47, 47)));
        // Number 1 is half done, with one of its two areas filled. The picture has one of its
        // three areas filled, and 100 / 3 gives 33.
        assertTrue(events.contains("onProgress 1 50.0"));
        assertEquals(33, filler.getProgress());
    }

    @Test
    public void zoomedInTapOnAnAreaOfAnotherNumberDoesNotFill() throws Exception {
        copyPage("t_page1", "w_other");
        open("w_other");
        // at 8x the brush is 12 map pixels: from the top-right corner no area of number 1 is in reach
        filler.setViewport(8f, new RectF(0, 0, 64, 64), 1f, 8f);
        // Map (30, 1) lies in the top-right square, which belongs to number 2, not to the selected
        // number 1.
        filler.fillAt(30, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Color.alpha(filler.output.getPixel(30, 1)));
        assertEquals(0, filler.getProgress());
        // The attempt still ends with onComplete, although nothing was filled and progress stays
        // 0.
        assertTrue(events.contains("onComplete"));
    }

    @Test
    public void finishedNumberIsReportedLeavesThePanelAndTheNextIsSelected() throws Exception {
        copyPage("t_page1", "w_done");
        open("w_done");
        PanelColorNumber panel = new PanelColorNumber(app, null);
        panel.setProgressList(filler.getUnfinishedProgress());
        tap(8, 32);
        tap(47, 47);
        // Tells the panel that number 1 is finished, which starts its done mark.
        panel.onProgressUpdated(1);
        // a number picked while the done mark plays is selected once it ends
        panel.selectColor(2);
        assertTrue(events.contains("onNumberFinished 1"));
        // After the done mark's 600 ms, number 2 is selected, the panel keeps a single view, and
        // number 2's view is marked selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(events.contains("onNumberSelected 2"));
        assertEquals(1, panel.getChildCount());
        assertTrue(panel.progressViews.get(2).selected);
        assertEquals(1, filler.getUnfinishedProgress().size());
    }

    @Test
    public void lastAreaFinishesThePictureWhichIsSavedAndShared() throws Exception {
        copyPage("t_page1", "w_all");
        open("w_all");
        tap(8, 32);
        tap(47, 47);
        // Number 2 is selected directly, so the last tap at (47, 16) fills its top-right square.
        filler.selectNumber(2);
        tap(47, 16);
        assertTrue(events.contains("onAllFinished"));
        // After onAllFinished, the state moves to SHARING on its own.
        assertTrue(await(() -> events.contains("onStateChanged SHARING")));
        assertTrue(filler.isCompleted());
        File folder = new File(FileUtils.getWorkFolder(app, "w_all"));
        // The finished work is saved as work.png and its map.png is removed. Both happen
        // asynchronously, so the test polls.
        assertTrue(await(() -> new File(folder, "work.png").isFile() && !new File(folder, "map.png").exists()));
    }

    @Test
    public void hintPointsAtTheNextUncolouredAreaOfTheSelectedNumber() throws Exception {
        copyPage("t_page1", "w_hint");
        open("w_hint");
        // With nothing filled, the next point for number 1 is (16, 32), in the left half.
        assertEquals(new PointF(16, 32), filler.getNextUncoloredPoint());
        tap(8, 32);
        PointF next = filler.getNextUncoloredPoint();
        // Once the left half is filled, the next point moves to (47, 47), in the bottom-right
        // square.
        assertEquals(new PointF(47, 47), next);
        photoView.animateCenterTo(next.x, next.y);
        // Each poll advances the main looper by 20 ms, so the centring animation runs until the
        // scale reaches the view's maximum.
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return Math.abs(photoView.getScale() - photoView.getMaxScale()) < 0.01f;
        }));
        // Once the animation ends, the point is centred: it lands in the middle of the 64x64 view,
        // (32, 32), within one pixel.
        float[] onScreen = photoView.mapImageToView(next.x, next.y);
        assertEquals(32, onScreen[0], 1);
        assertEquals(32, onScreen[1], 1);
    }

    @Test
    public void savedWorkReopensWithItsFills() throws Exception {
        copyPage("t_page1", "w_save");
        open("w_save");
        tap(8, 32);
        // Called with null; the test then waits for onSaved.
        filler.saveWork(null);
        assertTrue(await(() -> events.contains("onSaved")));
        File folder = new File(FileUtils.getWorkFolder(app, "w_save"));
        // A save leaves three files in the work folder: work.png, output and task.
        for (String name : new String[]{"work.png", "output", "task"}) {
            assertTrue(name, new File(folder, name).isFile());
        }
        filler.destroy();
        // destroy releases output asynchronously, so the poll waits until it is null before the
        // work is reopened.
        assertTrue(await(() -> filler.output == null));
        open("w_save");
        // The reopened work restores its progress of 33, the fill at page (8, 32) and the coloured
        // flag of the left-half area, whose key in areas is its map colour. Number 1 stays
        // unfinished because its bottom-right area is still empty.
        assertEquals(33, filler.getProgress());
        assertEquals(Color.parseColor("#F4A460"), outputAt(8, 32));
        assertTrue(filler.areas.get(0xFFE6194B).colored);
        assertFalse(filler.selectedItem.isFinished());
    }

    @Test
    public void usedHintShakesThenPulsesTheButtonThenReports() {
        ButtonHintTool hintButton = new ButtonHintTool(app, null);
        boolean[] done = {false};
        hintButton.setOnRewardAnimDoneListener(() -> done[0] = true);
        // consumeHint plays its animation and calls the reward-done listener within 1200 ms.
        hintButton.consumeHint();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(done[0]);
    }
}
