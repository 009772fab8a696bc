/*
 * Holds the state of one coloring session. It loads a NumberFiller for a work id, publishes it
 * through result, and tracks hint count, selected number, grid size, errors and a ProcessState for
 * the screen. openSession starts the asynchronous load, and the busy flag stops a second load from
 * starting until the callback clears it. Download, local-file, progress and watermark calls are
 * forwarded to PageListManager, its work repository and its WatermarkStore. onCleared destroys any
 * loaded NumberFiller.
 */
package app.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.soldetor.NumberFiller;
import app.pagelist.AppSettings;
import app.pagelist.DownloadManager;
import app.pagelist.PageListManager;
import app.pagelist.ValueEventStats;
import app.pagelist.WatermarkStore;
import app.util.AppPrefs;

public class ColoringViewModel extends AndroidViewModel {
    public AppSettings appSettings;
    public WatermarkStore watermarkStore;
    public PageListManager repository;
    public MutableLiveData<String> errorMessage = new MutableLiveData<>(null);
    public MutableLiveData<Integer> gridSize = new MutableLiveData<>(Integer.valueOf(4));
    public boolean hasResult = false;
    /**
     * Field initializers run after super(application), so getApplication() is already set when the
     * saved hint count is read.
     */
    public MutableLiveData<Integer> hintCount = new MutableLiveData<>(Integer.valueOf(AppPrefs.getColorNumberRemindNumber(getApplication())));
    public MutableLiveData<Integer> selectedNumber = new MutableLiveData<>(Integer.valueOf(-1));
    public MutableLiveData<NumberFiller> result = new MutableLiveData<>(null);
    public MutableLiveData<ProcessState> state = new MutableLiveData<>(ProcessState.LOADING);
    /**
     * Captured when the view model is constructed, not when a session opens.
     */
    public long startTime = System.currentTimeMillis();
    public ValueEventStats eventStats;
    public boolean shareAfterSave = false;
    public boolean busy = false;
    public boolean showRating = false;
    public String workId;
    public boolean paused = false;

    public enum ProcessState {
        LOADING,
        COLORING,
        SHARING,
        PENDING_EXIT
    }

    public ColoringViewModel(Application application) {
        super(application);
        this.appSettings = AppSettings.getInstance(application.getApplicationContext());
        this.repository = PageListManager.getInstance(application.getApplicationContext());
        this.watermarkStore = this.repository.getWatermarkStore();
        this.eventStats = ValueEventStats.getInstance(application.getApplicationContext());
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Releases the loaded filler when the view model is discarded, and resets result so
        // observers no longer receive the destroyed instance.
        NumberFiller nf = this.result.getValue();
        if (nf != null) {
            nf.destroy();
            this.result.postValue(null);
        }
    }

    public boolean hasLocalFiles(String workId) {
        return this.repository.hasLocalFiles(workId);
    }

    public void loadPage(String workId) {
        this.repository.loadPage(workId);
    }

    public LiveData<DownloadManager.DownloadState> observeDownload(String id) {
        return this.repository.observePage(id);
    }

    public LiveData<String> getHintPattern() {
        return this.appSettings.getHintPattern();
    }

    public AppSettings getAppSettings() {
        return this.appSettings;
    }

    public ValueEventStats getEventStats() {
        return this.eventStats;
    }

    /**
     * True when the watermark store has workId marked; markWatermarkRemoved sets that mark.
     */
    public boolean isWatermarkRemoved(String workId) {
        return this.watermarkStore.isRemoved(workId);
    }

    public void openSession(Context context, String workId) {
        // Calls made while a load is in progress are ignored entirely, so their workId is never
        // recorded.
        if (!this.busy) {
            this.workId = workId;
            this.busy = true;
            NumberFiller.loadFiller(context, workId, new NumberFiller.LoadCallback() {

                @Override
                public void onLoaded(NumberFiller nf) {
                    if (nf != null) {
                        // Animation is turned off when shareAfterSave was set before the load
                        // finished.
                        nf.setAnimEnabled(!shareAfterSave);
                    }
                    result.postValue(nf);
                    // busy is cleared on both success and error, so openSession can run again
                    // after either callback. A null filler is still posted.
                    busy = false;
                }

                @Override
                public void onLoadError(Error error, Exception exception) {
                    busy = false;
                    if (error != null) {
                        errorMessage.postValue(error.getMessage());
                    }
                    if (exception != null) {
                        // When both error and exception are present, the exception message is
                        // posted last and is the value observers end up with.
                        errorMessage.postValue(exception.getMessage());
                    }
                }
            });
        }
    }

    public void markWatermarkRemoved(String workId) {
        this.watermarkStore.markRemoved(workId);
    }

    public void setShareAfterSave(boolean value) {
        this.shareAfterSave = value;
    }

    public void setState(ProcessState state) {
        // setValue must be called on the main thread, unlike the postValue calls used in the load
        // callbacks.
        this.state.setValue(state);
    }

    public void saveProgress(int progress, PageListManager.ValueCallback callback) {
        // Saves against the workId recorded by the last openSession, so it must follow
        // openSession.
        this.repository.getWorkRepository().saveProgress(this.workId, progress, callback);
    }
}
