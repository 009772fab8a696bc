/*
 * Subclass of StoragePathViewModel that only passes the application through.
 */
package app.viewmodel;

import android.app.Application;

public class  SettingsPathViewModel extends StoragePathViewModel {
    public SettingsPathViewModel(Application application) {
        super(application);
    }
}
