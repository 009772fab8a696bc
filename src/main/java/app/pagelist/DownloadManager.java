package app.pagelist;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.util.ClientProvider;
import app.util.FileUtils;
import app.util.LogHelper;
import app.util.OkHttpConnection;

import assist.ProgressAssist;
import causes.EndReason;
import causes.ResumeFailReason;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import downloader.DownloadJob;
import downloader.Downloader;
import downloader.StatusChecker;
import listeners.TaskListener;
import reactive.AsyncSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Holds one DownloadJob per page rawId and tracks its progress through a DownloadState LiveData
 * stored on the job under tag key 1. Every callback finds the state through that key.
 */
public class DownloadManager {

    public static DownloadManager instance;

    public HashMap<String, DownloadJob> tasks = new HashMap<>();

    public TaskListener listener = new DownloadListener();

    public Context context;

    public File downloadDir;

    /**
     * Building a manager also replaces the global Downloader instance with one that uses OkHttp
     * connections.
     */
    public DownloadManager(Context context) {
        this.context = context;
        // getExternalFilesDir returns null when shared storage is unavailable, and downloadDir is
        // then passed as-is to every job builder.
        this.downloadDir = context.getExternalFilesDir("Download");
        File worksDir = new File(context.getExternalFilesDir("Documents"), "works");

        Downloader.Builder builder = new Downloader.Builder(context);
        builder.setConnectionFactory(new OkHttpConnection.ConnectionFactory());
        Downloader.setInstance(builder.build());
    }

    /**
     * Only an Application context is accepted, so the singleton never holds an Activity. Later
     * calls get the first instance whatever context they pass.
     */
    public static DownloadManager getInstance(Context context) {
        if (!(context instanceof Application))
            throw new IllegalArgumentException("Please initialize with application context");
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
    public final void copyBuiltInPage(DownloadJob task, ModelRemotePageItem item) {
        String folder = FileUtils.getWorkFolder(context, item.getRawId());
        // Captured before the work starts. If loadPage later puts a new LiveData under key 1, this
        // copy's completion goes to the old one.
        MutableLiveData liveData = getStateLive(task);
        AsyncSource.fromCallable(() -> {
            try {
                return unzipAsset(item, folder, task);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        })
                .subscribeOn(ClientProvider.getLegacyClient())
                .subscribe(
                        taskResult -> {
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
    public final void unzipDownload(DownloadJob task) {
        String path = task.getFile().getPath();
        String folder = FileUtils.getWorkFolder(context, (String) task.getTag());
        MutableLiveData liveData = getStateLive(task);
        AsyncSource.fromCallable(() -> {
            try {
                FileUtils.unzipFile(path, folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return task;
        })
                .doFinally(() -> FileUtils.deleteFile(path))
                .subscribeOn(ClientProvider.getLegacyClient())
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
    public DownloadJob unzipAsset(ModelRemotePageItem item, String folder, DownloadJob task) throws IOException {
        // Reads build_in_pages/<rawId>.zip from the APK assets. A missing asset throws
        // IOException.
        FileUtils.unzipStream(context.getAssets().open("build_in_pages/" + item.getRawId() + ".zip"), folder);
        return task;
    }

    // The task keeps its state LiveData under tag key 1.
    public final MutableLiveData<DownloadState> getStateLive(DownloadJob task) {
        return (MutableLiveData<DownloadState>) task.getTagFor(1);
    }

    /**
     * Returns null for a rawId that has never been passed to loadPage.
     */
    public LiveData<DownloadState> findStateLive(String rawId) {
        DownloadJob task = tasks.get(rawId);
        if (task == null) {
            return null;
        }
        return getStateLive(task);
    }

    /**
     * Synchronized so two calls for the same rawId share one job. Priority is one more than the
     * job count: the first page gets 1 and the third gets 3.
     */
    public synchronized DownloadJob loadPage(ModelRemotePageItem item) {
        if (item == null) {
            return null;
        }
        String rawId = item.getRawId();
        DownloadJob task = tasks.get(rawId);
        if (task == null) {
            DownloadJob.Builder builder = new DownloadJob.Builder(item.getZip(), downloadDir);
            builder.setCallbackInterval(200);
            builder.setFilename(rawId + ".zip");
            builder.setPriority(tasks.size() + 1);
            builder.setPassIfCompleted(true);
            builder.setConnectionCount(1);
            task = builder.build();
            tasks.put(rawId, task);
            task.setTag(rawId);
            task.putTag(1, new MutableLiveData<>(new DownloadState()));
        }
        StatusChecker.Status status = StatusChecker.getStatus(task);
        // Built-in pages report RUNNING at 100 while their asset is copied, so no download
        // progress is shown.
        if (item.isBuildIn()) {
            DownloadState state = new DownloadState();
            state.setStatus(DownloadStatus.RUNNING);
            state.setProgress(100L);
            // Installs a new LiveData. Observers taken earlier from findStateLive stop receiving
            // updates and must fetch it again.
            task.putTag(1, new MutableLiveData<>(state));
            copyBuiltInPage(task, item);
        } else {
            // The first two checks follow from the third, so this runs only when the status is
            // COMPLETED.
            if (StatusChecker.Status.UNKNOWN != status && StatusChecker.Status.IDLE != status
                    && StatusChecker.Status.COMPLETED == status) {
                task.putTag(1, new MutableLiveData<>(new DownloadState()));
                unzipDownload(task);
            }
            // Every non-built-in load installs a fresh PENDING state before enqueueing. Unzip work
            // started above reports to the LiveData it captured.
            task.putTag(1, new MutableLiveData<>(new DownloadState()));
            task.enqueue(listener);
        }
        return task;
    }

    /**
     * These four helpers change the DownloadState already held by the LiveData instead of creating
     * a new one. Every LiveData this class puts under key 1 starts with a non-null state.
     */
    public static void completeAssetCopy(MutableLiveData liveData, DownloadJob task) {
        DownloadState state = (DownloadState) liveData.getValue();
        state.setStatus(DownloadStatus.COMPLETE);
        liveData.j(state);
    }

    public static void failAssetCopy(MutableLiveData liveData, Throwable error) {
        DownloadState state = (DownloadState) liveData.getValue();
        state.setStatus(DownloadStatus.FAIL);
        state.setError(error);
        liveData.j(state);
        LogHelper.log(5, "DownloadManager", "Unzip Error!", error);
    }

    public static void completeUnzip(MutableLiveData liveData, DownloadJob task) {
        DownloadState state = (DownloadState) liveData.getValue();
        state.setStatus(DownloadStatus.COMPLETE);
        liveData.j(state);
    }

    public static void failUnzip(MutableLiveData liveData, Throwable error) {
        DownloadState state = (DownloadState) liveData.getValue();
        state.setStatus(DownloadStatus.FAIL);
        state.setError(error);
        liveData.j(state);
        LogHelper.log(5, "DownloadManager", "Unzip Error!", error);
    }

    public enum DownloadStatus {
        PENDING,
        RUNNING,
        COMPLETE,
        FAIL
    }

    /**
     * Mutable state shared by reference through its LiveData. toString gives, for example,
     * "RUNNING::42", "FAIL::<error>" or just "PENDING".
     */
    public static class DownloadState {
        public Throwable error;
        public DownloadStatus status = DownloadStatus.PENDING;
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
         * Returns to the initial values. Used when a download is canceled.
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
     * An inner class, so callbacks can reach getStateLive and unzipDownload on the manager.
     */
    public class DownloadListener extends TaskListener {
        @Override
        public void onRetry(DownloadJob task, ResumeFailReason cause) {
            task.getId();
        }

        @Override
        public void onProgress(DownloadJob task, long currentOffset, long totalLength) {
            // With currentOffset 512 and totalLength 2048 this gives 25. An unknown length of 0 or
            // less keeps 0. Multiplying before dividing keeps integer precision.
            long percent = 0L;
            if (totalLength > 0L) {
                percent = currentOffset * 100L / totalLength;
            }
            MutableLiveData<DownloadState> liveData = getStateLive(task);
            if (liveData != null) {
                DownloadState state = liveData.getValue();
                state.setStatus(DownloadStatus.RUNNING);
                state.setProgress(percent);
                liveData.j(state);
            }
        }

        @Override
        public void onTaskStart(DownloadJob task, ProgressAssist.TaskModel model) {
            task.getId();
            MutableLiveData<DownloadState> liveData = getStateLive(task);
            if (liveData != null) {
                DownloadState state = liveData.getValue();
                state.setStatus(DownloadStatus.RUNNING);
                liveData.j(state);
            }
        }

        @Override
        public void onTaskEnd(DownloadJob task, EndReason cause, Exception realCause, ProgressAssist.TaskModel model) {
            MutableLiveData<DownloadState> liveData = getStateLive(task);
            DownloadState state = liveData.getValue();
            // COMPLETED leaves the state RUNNING until unzipDownload finishes. End causes other
            // than the three handled here leave the state unchanged.
            if (cause == EndReason.COMPLETED) {
                unzipDownload(task);
            } else if (cause == EndReason.ERROR) {
                state.setStatus(DownloadStatus.FAIL);
                state.setError(realCause);
                liveData.j(state);
                LogHelper.log(5, "DownloadManager", "Download Error!", realCause);
            } else if (cause == EndReason.CANCELED) {
                state.reset();
                liveData.j(state);
            }
        }

        @Override
        public void onConnected(DownloadJob task, int blockCount, long currentOffset, long totalLength) {
            task.getId();
        }
    }
}
