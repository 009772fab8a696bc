/*
 * Checks the Settings tab of the main screen and the separate settings activity. setUp starts the
 * app and opens the tab through the bottom bar. The tests click switches, the hint pattern picker
 * and rows, then check what was stored in AppSettings or PageListManager, which fragment is on
 * top, or which intent the click started. clickRow advances the looper clock so that row clicks
 * acting after a delay are finished before the checks run.
 */
package com.syrovio.paint.coloring.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.syrovio.paint.coloring.All_Activity.ActivityMain;
import com.syrovio.paint.coloring.All_Activity.ActivitySetting;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.CustomBottomNavigationView;
import com.syrovio.paint.coloring.View.HintViewPattern;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.dialog.HintDialogFragment;
import app.pagelist.AppSettings;
import app.pagelist.PageListManager;
import map.markers.MarkerStyle;
import testsupport.AppTestSupport;

/**
 * The Settings tab of the running main screen, and the settings screen My Works opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTabTest {
    private Application app;
    private ActivityMain main;
    private SettingsFragment settings;

    @After
    public void finishDownloads() throws Exception {
        AppTestSupport.finishDownloads();
    }

    @Before
    public void setUp() throws Exception {
        main = (ActivityMain) AppTestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        CustomBottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        bar.settingItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = (SettingsFragment) top();
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Clicks a row by view id, then moves the main looper clock 600 ms ahead so any action the row
     * posts with a delay up to that length has run.
     */
    private void clickRow(int id) {
        settings.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void switchesShowAndStoreTheSettingsForTheOtherScreens() {
        SwitchCompat sound = settings.getView().findViewById(R.id.dialog_setting_sound);
        // Sound starts enabled; one click turns it off, and AppSettings must reflect this at once,
        // without running the looper.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(AppSettings.getInstance(app).getSoundEnabled().getValue());
        SwitchCompat hide = settings.getView().findViewById(R.id.hide_complete_switch);
        hide.performClick();
        // The hide-completed flag reaches PageListManager only after posted work runs, hence the
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PageListManager.getInstance(app).hideCompleted);
    }

    @Test
    public void hintPatternPickerStoresAndShowsTheChoice() {
        HintViewPattern shown = settings.getView().findViewById(R.id.hint_pattern_view);
        // a fresh install shows the registered classic circle
        assertEquals(MarkerStyle.findByName("default"), shown.getHintPattern());
        shown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a child dialog fragment of the settings fragment, found by the tag
        // "SettingFragment"; its container holds the pattern views, and index 3 is the fourth of
        // them.
        HintDialogFragment picker = (HintDialogFragment) settings.getChildFragmentManager().findFragmentByTag("SettingFragment");
        HintViewPattern last = (HintViewPattern) ((android.view.ViewGroup) picker.getView()
                .findViewById(R.id.dialog_setting_hint_pattern_container)).getChildAt(3);
        last.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored by pattern name and also shown in the settings row without
        // reopening the tab.
        assertEquals(last.getHintPattern().getName(), AppSettings.getInstance(app).getHintPattern().getValue());
        assertEquals(last.getHintPattern(), shown.getHintPattern());
    }

    @Test
    public void userGuideHasThreePagesThenGoesBackToTheSettings() {
        clickRow(R.id.help_container);
        UserGuideFragment guide = (UserGuideFragment) top();
        TextView next = guide.getView().findViewById(R.id.btn_next);
        // Two clicks reach the third page, where the button reads start and the description is
        // about the hint tool.
        next.performClick();
        next.performClick();
        assertEquals(main.getString(R.string.start), next.getText().toString());
        assertEquals(main.getString(R.string.guide_desc_use_hint_tool),
                ((TextView) guide.getView().findViewById(R.id.guide_desc_tv)).getText().toString());
        // A third click on that last page leaves the guide and puts the settings fragment back on
        // top.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof SettingsFragment);
    }

    @Test
    public void privacyAndFeedbackRowsStartTheBrowserAndTheMail() {
        clickRow(R.id.policy_container);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme is checked, so the policy address can change without breaking the test.
        assertTrue(browser.getDataString().startsWith("https://"));
        clickRow(R.id.feedback_container);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The feedback intent is a send action whose first recipient must be the support address
        // the test expects.
        assertEquals("support@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void settingsScreenRatesInTheStoreAndGoesBack() {
        // The settings activity is built on its own here, not through My Works, since only its
        // buttons are under test.
        ActivitySetting screen = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        screen.findViewById(R.id.rate_us).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store intent must name this app's package in its data.
        assertTrue(store.getDataString().contains("id=" + screen.getPackageName()));
        screen.findViewById(R.id.img_back).performClick();
        // The back image finishes the activity rather than starting another.
        assertTrue(screen.isFinishing());
    }
}
