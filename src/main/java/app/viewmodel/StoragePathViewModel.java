/*
 * Gives settings screens the AppSettings and PageListManager instances obtained from the
 * application context at construction. getPath exposes a LiveData from AppSettings, and
 * SettingsPathViewModel inherits all of this without additions.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.pagelist.AppSettings;
import app.pagelist.PageListManager;

public class StoragePathViewModel extends AndroidViewModel {
    public AppSettings appSettings;
    public PageListManager repository;

    public StoragePathViewModel(Application application) {
        super(application);
        this.appSettings = AppSettings.getInstance(application.getApplicationContext());
        this.repository = PageListManager.getInstance(application.getApplicationContext());
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    /**
     * Returns the same LiveData as getAppSettings().getHintPattern().
     */
    public LiveData<String> getPath() {
        return this.appSettings.getHintPattern();
    }

    public AppSettings getAppSettings() {
        return this.appSettings;
    }
}
