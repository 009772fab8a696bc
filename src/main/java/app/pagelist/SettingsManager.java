/*
 * Keeps the user's settings as a singleton built from the Application context, with one LiveData
 * per setting. Each LiveData is created on first access and seeded from the value PreferenceUtils
 * has stored. Each setter writes the preference first and then posts the new value, so observers
 * get the saved value at once and later changes once postValue delivers them on the main thread.
 */
package app.pagelist;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import app.util.PreferenceUtils;

public class SettingsManager {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile SettingsManager instance;
    public MutableLiveData<Boolean> musicLive;
    public MutableLiveData<Boolean> soundLive;
    public MutableLiveData<Boolean> highlightLive;
    public MutableLiveData<Boolean> autoZoomLive;
    public MutableLiveData<String> languageLive;
    public MutableLiveData<Boolean> vibrationLive;
    public Context context;

    public SettingsManager(Context context) {
        this.context = context;
    }

    public static SettingsManager getInstance(Context context) {
        // The singleton keeps this context for the whole process, so only an Application context
        // is accepted.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Please initialize with application context");
        }
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager(context);
                }
            }
        }
        return instance;
    }

    public void setSoundEnabled(boolean enabled) {
        // The preference is saved before the getter runs, so a LiveData first created by this call
        // is seeded with the new value and the post repeats it.
        PreferenceUtils.setSoundEnabled(context, enabled);
        getSoundLive().postValue(enabled);
    }

    public void setMusicEnabled(boolean enabled) {
        PreferenceUtils.setMusicEnabled(context.getApplicationContext(), enabled);
        getMusicLive().postValue(enabled);
    }

    public void setLanguage(String language) {
        PreferenceUtils.setLanguage(context.getApplicationContext(), language);
        getLanguageLive().postValue(language);
    }

    public void setVibrationEnabled(boolean enabled) {
        PreferenceUtils.setVibrationEnabled(context.getApplicationContext(), enabled);
        getVibrationLive().postValue(enabled);
    }

    public void setHighlightEnabled(boolean enabled) {
        PreferenceUtils.setHighlightEnabled(context.getApplicationContext(), enabled);
        getHighlightLive().postValue(enabled);
    }

    public void setAutoZoomEnabled(boolean enabled) {
        PreferenceUtils.setAutoZoomEnabled(context.getApplicationContext(), enabled);
        getAutoZoomLive().postValue(enabled);
    }

    public MutableLiveData<Boolean> getSoundLive() {
        // Created lazily: the first call reads the stored preference, and later calls return the
        // same LiveData even if preferences change outside these setters.
        if (soundLive == null) {
            soundLive = new MutableLiveData<>(Boolean.valueOf(PreferenceUtils.isSoundEnabled(context)));
        }
        return soundLive;
    }

    public MutableLiveData<Boolean> getMusicLive() {
        if (musicLive == null) {
            musicLive = new MutableLiveData<>(Boolean.valueOf(PreferenceUtils.isMusicEnabled(context)));
        }
        return musicLive;
    }

    public MutableLiveData<String> getLanguageLive() {
        if (languageLive == null) {
            languageLive = new MutableLiveData<>(PreferenceUtils.getLanguage(context));
        }
        return languageLive;
    }

    public MutableLiveData<Boolean> getVibrationLive() {
        if (vibrationLive == null) {
            vibrationLive = new MutableLiveData<>(PreferenceUtils.getVibrationEnabled(context));
        }
        return vibrationLive;
    }

    public MutableLiveData<Boolean> getHighlightLive() {
        if (highlightLive == null) {
            highlightLive = new MutableLiveData<>(Boolean.valueOf(PreferenceUtils.isHighlightEnabled(context)));
        }
        return highlightLive;
    }

    public MutableLiveData<Boolean> getAutoZoomLive() {
        if (autoZoomLive == null) {
            autoZoomLive = new MutableLiveData<>(Boolean.valueOf(PreferenceUtils.isAutoZoomEnabled(context)));
        }
        return autoZoomLive;
    }
}
