/*
 * Downloads page archives with OkDownload, or copies them from bundled assets, and unzips each
 * into the page's work folder while publishing its state as LiveData. loadPage is the entry point:
 * it creates or reuses the task for a rawId, installs a DownloadState under tag key 1, then copies
 * a built-in asset, unzips an already completed zip, or enqueues the download with the shared
 * listener. The listener callbacks and the background unzip or copy all find the state through
 * that tag and edit the same DownloadState before posting it, so observers see PENDING, RUNNING
 * with a percentage, then COMPLETE or FAIL.
 */
package app.pagelist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util.ClientProvider;
import app.util.FileUtils;
import app.util.LogHelper;
import app.util.OkHttpConnection;

import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Holds one DownloadTask per page rawId and tracks its progress through a DownloadState LiveData
 * stored on the job under tag key 1. Every callback finds the state through that key.
 */
public class DownloadManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * manager.
     */
    public static volatile DownloadManager instance;

    /**
     * One task per rawId, added by loadPage and reused on later loads of that page; the map's size
     * also sets each new task's priority.
     */
    public HashMap<String, DownloadTask> tasks = new HashMap<>();

    /**
     * One listener instance is passed to every enqueue in this class, so it tells tasks apart only
     * through each task's own tags.
     */
    public DownloadListener1 listener = new DownloadListener();

    public Context context;

    /**
     * Zips land here as rawId plus .zip, and unzipDownload deletes each one after its extraction
     * ends.
     */
    public File downloadDir;

    /**
     * Building a manager also replaces the global OkDownload instance with one that uses OkHttp
     * connections.
     */
    public DownloadManager(Context context) {
        this.context = context;
        this.downloadDir = context.getExternalFilesDir("Download");
        File worksDir = new File(context.getExternalFilesDir("Documents"), "works");

        OkDownload.Builder builder = new OkDownload.Builder(context);
        builder.connectionFactory(new OkHttpConnection.ConnectionFactory());
        OkDownload.setSingletonInstance(builder.build());
    }

    public static DownloadManager getInstance(Context context) {
        // The singleton keeps this context for the whole process, so only an Application context
        // is accepted.
        if (!(context instanceof Application))
            throw new IllegalArgumentException("Please initialize with application context");
        // The null check is repeated inside the lock so two racing first calls still build just
        // one manager.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        return instance;
    }

    @SuppressLint("CheckResult")
    public final void copyBuiltInPage(DownloadTask task, ModelRemotePageItem item) {
        String folder = FileUtils.getWorkFolder(context, item.getRawId());
        // The LiveData is captured now, on the caller's thread, so the result goes to the state
        // loadPage installed just before this call.
        MutableLiveData<DownloadState> liveData = getStateLive(task);
        // A failed extraction is printed and turned into null; RxJava 2 rejects a null from
        // fromCallable with an error, so the failure still arrives at failAssetCopy.
        Observable.fromCallable(() -> {
            try {
                return unzipAsset(item, folder, task);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        })
                .subscribeOn(ClientProvider.getIoScheduler())
                .subscribe(
                        taskResult -> {
                            // Exceptions thrown while posting the outcome are printed here instead
                            // of leaving the consumer.
                            try {
                                completeAssetCopy(liveData, taskResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            try {
                                failAssetCopy(liveData, error);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                );
    }

    @SuppressLint("CheckResult")
    public final void unzipDownload(DownloadTask task) {
        // The path is kept for doFinally, which deletes the zip once extraction ends, whether it
        // succeeded, took the twice-loaded path or failed.
        String path = task.getFile().getPath();
        // The plain tag holds the rawId set by loadPage, and that rawId names the work folder.
        String folder = FileUtils.getWorkFolder(context, (String) task.getTag());
        MutableLiveData<DownloadState> liveData = getStateLive(task);
        Observable.fromCallable(() -> {
            try {
                FileUtils.unzipFile(path, folder);
            } catch (IOException e) {
                e.printStackTrace();
                // A page loaded twice: the first unzip already took its zip, and its files are here.
                if (!new File(path).exists() && FileUtils.allFilesExist(new File(folder), PageListManager.REQUIRED_FILES)) {
                    return task;
                }
                // Any other I/O failure is rethrown so the stream ends in failUnzip.
                throw e;
            }
            return task;
        })
                .doFinally(() -> FileUtils.deleteFile(path))
                .subscribeOn(ClientProvider.getIoScheduler())
                .subscribe(
                        taskResult -> {
                            try {
                                completeUnzip(liveData, taskResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            try {
                                failUnzip(liveData, error);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                );
    }

    /**
     * Extracts the bundled page archive into the work folder.
     *
     * @return original task
     */
    public DownloadTask unzipAsset(ModelRemotePageItem item, String folder, DownloadTask task) throws IOException {
        // Reads the asset named by rawId, so rawId abc opens build_in_pages/abc.zip.
        FileUtils.unzipStream(context.getAssets().open("build_in_pages/" + item.getRawId() + ".zip"), folder);
        return task;
    }

    // The task keeps its state LiveData under tag key 1.
    public final MutableLiveData<DownloadState> getStateLive(DownloadTask task) {
        return (MutableLiveData<DownloadState>) task.getTag(1);
    }

    public LiveData<DownloadState> findStateLive(String rawId) {
        DownloadTask task = tasks.get(rawId);
        // A rawId that loadPage has not been given has no state, so callers must check for null
        // before observing.
        if (task == null) {
            return null;
        }
        return getStateLive(task);
    }

    /**
     * Synchronized so two loads of the same rawId cannot both find no task and build two.
     */
    public synchronized DownloadTask loadPage(ModelRemotePageItem item) {
        if (item == null) {
            return null;
        }
        String rawId = item.getRawId();
        DownloadTask task = tasks.get(rawId);
        // An enqueued download stays PENDING or RUNNING until its zip is unzipped or it fails.
        DownloadStatus current = task == null ? null : getStateLive(task).getValue().getStatus();
        if (task == null) {
            DownloadTask.Builder builder = new DownloadTask.Builder(item.getZip(), downloadDir);
            // Progress callbacks arrive at most every 200 ms.
            builder.setMinIntervalMillisCallbackProcess(200);
            builder.setFilename(rawId + ".zip");
            // Priority grows with the number of known tasks: with two tasks already in the map,
            // the third gets 3.
            builder.setPriority(tasks.size() + 1);
            // A zip already fully on disk is reported as completed without being fetched again.
            builder.setPassIfAlreadyCompleted(true);
            builder.setConnectionCount(1);
            task = builder.build();
            tasks.put(rawId, task);
            // The plain tag carries the rawId that unzipDownload turns into a work folder; key 1
            // carries the state.
            task.setTag(rawId);
            task.addTag(1, new MutableLiveData<>(new DownloadState()));
        }
        StatusUtil.Status status = StatusUtil.getStatus(task);
        if (item.isBuildIn()) {
            // Built-in pages skip the network: their state starts as RUNNING at 100 and is
            // installed before copyBuiltInPage, which reads it.
            DownloadState state = new DownloadState();
            state.setStatus(DownloadStatus.RUNNING);
            state.setProgress(100L);
            task.addTag(1, new MutableLiveData<>(state));
            copyBuiltInPage(task, item);
        } else {
            // The first two checks follow from the third, so this runs only when the status is
            // COMPLETED. The finished zip is unzipped, not downloaded again.
            if (StatusUtil.Status.UNKNOWN != status && StatusUtil.Status.IDLE != status
                    && StatusUtil.Status.COMPLETED == status) {
                // A fresh PENDING state replaces an earlier COMPLETE or FAIL, and unzipDownload
                // captures this new LiveData; each load may install a new LiveData, so observers
                // fetch it again through findStateLive.
                task.addTag(1, new MutableLiveData<>(new DownloadState()));
                unzipDownload(task);
            } else if (current != DownloadStatus.PENDING && current != DownloadStatus.RUNNING) {
                // Every other non-built-in load installs a fresh PENDING state before enqueueing.
                // A download under way, or finished and not yet unzipped, is not started again.
                task.addTag(1, new MutableLiveData<>(new DownloadState()));
                task.enqueue(listener);
            }
        }
        return task;
    }

    /**
     * Edits the current state object in place and posts it with postValue, since this runs on the
     * I/O scheduler; observers get it later on the main thread.
     */
    public static void completeAssetCopy(MutableLiveData<DownloadState> liveData, DownloadTask task) {
        DownloadState state = liveData.getValue();
        state.setStatus(DownloadStatus.COMPLETE);
        liveData.postValue(state);
    }

    /**
     * The cause is kept on the state so observers and toString can show it, and it is also logged
     * as a warning.
     */
    public static void failAssetCopy(MutableLiveData<DownloadState> liveData, Throwable error) {
        DownloadState state = liveData.getValue();
        state.setStatus(DownloadStatus.FAIL);
        state.setError(error);
        liveData.postValue(state);
        LogHelper.log(Log.WARN, "DownloadManager", "Unzip Error!", error);
    }

    /**
     * Reached from unzipDownload once a downloaded zip is extracted, mirroring completeAssetCopy.
     */
    public static void completeUnzip(MutableLiveData<DownloadState> liveData, DownloadTask task) {
        DownloadState state = liveData.getValue();
        state.setStatus(DownloadStatus.COMPLETE);
        liveData.postValue(state);
    }

    public static void failUnzip(MutableLiveData<DownloadState> liveData, Throwable error) {
        DownloadState state = liveData.getValue();
        state.setStatus(DownloadStatus.FAIL);
        state.setError(error);
        liveData.postValue(state);
        LogHelper.log(Log.WARN, "DownloadManager", "Unzip Error!", error);
    }

    /**
     * PENDING on each fresh state or after a cancel, RUNNING while downloading, copying or
     * unzipping, then COMPLETE or FAIL.
     */
    public enum DownloadStatus {
        PENDING,
        RUNNING,
        COMPLETE,
        FAIL
    }

    /**
     * Not a snapshot: callbacks edit the one instance held by the LiveData and post it again.
     */
    public static class DownloadState {
        public Throwable error;
        public DownloadStatus status = DownloadStatus.PENDING;
        /**
         * A whole percentage, not a byte count.
         */
        public long progress = 0L;

        public void setStatus(DownloadStatus status) {
            this.status = status;
        }

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public void setError(Throwable error) {
            this.error = error;
        }

        /**
         * Called when a download is canceled, returning the state to its initial values.
         */
        public void reset() {
            progress = 0L;
            status = DownloadStatus.PENDING;
            error = null;
        }

        public DownloadStatus getStatus() {
            return status;
        }

        public long getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            // RUNNING at 40 prints RUNNING::40, FAIL prints the error after the separator, and
            // other states print just the name.
            switch (status) {
                case RUNNING:
                    return status + "::" + progress;
                case FAIL:
                    return status + "::" + error.toString();
                default:
                    return status.toString();
            }
        }
    }

    /**
     * Inner class so its callbacks can reach getStateLive and unzipDownload on the manager.
     */
    public class DownloadListener extends DownloadListener1 {
        @Override
        public void retry(DownloadTask task, ResumeFailedCause cause) {
            task.getId();
        }

        @Override
        public void progress(DownloadTask task, long currentOffset, long totalLength) {
            long percent = 0L;
            // 512 KB of 2048 KB gives 25; an unknown or zero length leaves 0 rather than dividing
            // by zero.
            if (totalLength > 0L) {
                percent = currentOffset * 100L / totalLength;
            }
            MutableLiveData<DownloadState> liveData = getStateLive(task);
            // A task without a state under key 1 is skipped.
            if (liveData != null) {
                DownloadState state = liveData.getValue();
                state.setStatus(DownloadStatus.RUNNING);
                state.setProgress(percent);
                liveData.postValue(state);
            }
        }

        @Override
        public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
            task.getId();
            // Marks the start as RUNNING and leaves progress as it was.
            MutableLiveData<DownloadState> liveData = getStateLive(task);
            if (liveData != null) {
                DownloadState state = liveData.getValue();
                state.setStatus(DownloadStatus.RUNNING);
                liveData.postValue(state);
            }
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
            // COMPLETED hands the zip to unzipDownload and leaves RUNNING until the unzip posts
            // COMPLETE or FAIL; ERROR stores the cause; CANCELED resets to PENDING at 0; any other
            // cause leaves the state unchanged.
            MutableLiveData<DownloadState> liveData = getStateLive(task);
            DownloadState state = liveData.getValue();
            if (cause == EndCause.COMPLETED) {
                unzipDownload(task);
            } else if (cause == EndCause.ERROR) {
                state.setStatus(DownloadStatus.FAIL);
                state.setError(realCause);
                liveData.postValue(state);
                LogHelper.log(Log.WARN, "DownloadManager", "Download Error!", realCause);
            } else if (cause == EndCause.CANCELED) {
                state.reset();
                liveData.postValue(state);
            }
        }

        @Override
        public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            task.getId();
        }
    }
}
