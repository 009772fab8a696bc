/*
 * Reads feature and ad settings from Firebase Remote Config through one shared instance.
 * remoteConfig is a public field assigned from outside, and until it is set, every getter returns
 * a hard-coded fallback instead of a config value.
 */
package app.util;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfigManager {
    public static RemoteConfigManager instance;

    public FirebaseRemoteConfig remoteConfig;
    public MutableLiveData<Boolean> bannerLiveData;

    public static RemoteConfigManager getInstance(){
        if(null == instance){
            synchronized(RemoteConfigManager.class){
                if(null == instance){
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    public boolean isDefaultHideComplete(){
        if(remoteConfig != null){
            return remoteConfig.getBoolean("default_hide_complete");
        }

        return false;
    }

    public String getDefaultHintBlink(){
        if(remoteConfig != null){
            return remoteConfig.getString("default_hint_blink");
        }

        return "off";
    }

    public String getDefaultHintPattern(){
        if(remoteConfig != null){
            return remoteConfig.getString("default_hint_pattern");
        }

        return "default";
    }

    public int getDefaultHintsCount(){
        if(remoteConfig != null){
            // The long value is cast to int, so values outside int range are truncated.
            return (int)remoteConfig.getLong("default_hints_count");
        }

        return 4;
    }

    public boolean isRmLockForPremium(){
        if(remoteConfig != null){
            return remoteConfig.getBoolean("rm_lock_for_premium");
        }

        return true;
    }

    public boolean isRewardDirectOnContinue(){
        if(remoteConfig != null){
            return remoteConfig.getBoolean("reward_direct_on_continue");
        }

        return true;
    }

    public boolean isRewardRemindOnContinue(){
        if(remoteConfig != null){
            return remoteConfig.getBoolean("reward_remind_on_continue");
        }

        return true;
    }

    public int getRewardHintsCount(){
        if(remoteConfig != null){
            return (int)remoteConfig.getLong("reward_hints_count");
        }

        return 2;
    }

    public long getRewardRemindInterval(){
        if(remoteConfig != null){
            return remoteConfig.getLong("reward_remind_interval");
        }

        return 90;
    }

    public LiveData<Boolean> getBannerOnColorLiveData(){
        // Created once from the value at the first call; later config changes do not update it
        // unless something posts to bannerLiveData.
        if(bannerLiveData == null){
            boolean show = true;
            if(remoteConfig != null){
                show = remoteConfig.getBoolean("show_banner_on_color_page");
            }
            // Defaults to showing the banner when no config is set.
            bannerLiveData = new MutableLiveData<>(show);
        }

        return bannerLiveData;
    }

    public long getInterstitialInterval(){
        if(remoteConfig != null){
            return remoteConfig.getLong("show_interstitial_interval");
        }

        return 30;
    }
}
