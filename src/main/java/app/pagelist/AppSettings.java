/*
 * Holds one app-wide AppSettings whose LiveData fields start from the values in AppPrefs. Each
 * setter writes through AppPrefs before it updates its LiveData. The getters expose those same
 * objects as read-only LiveData.
 */
package app.pagelist;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util.AppPrefs;

/**
 * The user's settings: sound, vibration, auto-next, hint blink, hide completed pages and the hint
 * pattern. Each is kept in AppPrefs and mirrored in one LiveData, so every screen sees a change.
 */
public class AppSettings {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    public static volatile AppSettings instance;

    /**
     * Used for every AppPrefs read and write; getInstance always passes the application context
     * here.
     */
    public final Context context;
    public final MutableLiveData<Boolean> soundEnabled;
    public final MutableLiveData<Boolean> vibrationEnabled;
    public final MutableLiveData<Boolean> autoNextEnabled;
    public final MutableLiveData<Boolean> hintBlinkEnabled;
    public final MutableLiveData<Boolean> hideComplete;
    public final MutableLiveData<String> hintPattern;

    /**
     * Preferences are read only here, so a value that other code changes in AppPrefs is not
     * reflected in these LiveData.
     */
    public AppSettings(Context context) {
        this.context = context;
        soundEnabled = new MutableLiveData<>(AppPrefs.isSoundsOpen(context));
        vibrationEnabled = new MutableLiveData<>(AppPrefs.isVibrateOpen(context));
        autoNextEnabled = new MutableLiveData<>(AppPrefs.isAutoSwitch(context));
        hintBlinkEnabled = new MutableLiveData<>(AppPrefs.getColoringHintBlink(context));
        hideComplete = new MutableLiveData<>(AppPrefs.isHideCompletePages(context));
        hintPattern = new MutableLiveData<>(AppPrefs.getColoringHintPattern(context));
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    // Whatever context is passed, the singleton keeps the application context, and
                    // later calls ignore their argument.
                    instance = new AppSettings(context instanceof Application ? context : context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Typed as LiveData so callers can observe but only the setters below change the value.
     */
    public LiveData<Boolean> getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        AppPrefs.setSoundsOpen(context, enabled);
        // LiveData.setValue throws off the main thread, so every setter here must be called on the
        // main thread.
        soundEnabled.setValue(enabled);
    }

    public LiveData<Boolean> getVibrationEnabled() {
        return vibrationEnabled;
    }

    public void setVibrationEnabled(boolean enabled) {
        AppPrefs.setVibrateOpen(context, enabled);
        vibrationEnabled.setValue(enabled);
    }

    public LiveData<Boolean> getAutoNextEnabled() {
        return autoNextEnabled;
    }

    public void setAutoNextEnabled(boolean enabled) {
        AppPrefs.setAutoSwitch(context, enabled);
        autoNextEnabled.setValue(enabled);
    }

    public LiveData<Boolean> getHintBlinkEnabled() {
        return hintBlinkEnabled;
    }

    public void setHintBlinkEnabled(boolean enabled) {
        AppPrefs.setColoringHintBlink(context, enabled);
        hintBlinkEnabled.setValue(enabled);
    }

    public LiveData<Boolean> getHideComplete() {
        return hideComplete;
    }

    public void setHideComplete(boolean hide) {
        AppPrefs.setHideCompletePages(context, hide);
        hideComplete.setValue(hide);
    }

    public LiveData<String> getHintPattern() {
        return hintPattern;
    }

    public void setHintPattern(String pattern) {
        AppPrefs.setColoringHintPattern(context, pattern);
        hintPattern.setValue(pattern);
    }
}
