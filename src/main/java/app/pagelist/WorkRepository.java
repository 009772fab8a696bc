/*
 * Keeps an in-memory cache of saved works, a list and a map by id, loaded from the works table at
 * construction and updated on every insert, save and delete. Each change runs as a chain: database
 * or file work on the io scheduler, cache update on the computation scheduler, then the listener
 * and the caller's ValueCallback on the main scheduler. Both collections are guarded by the
 * repository's own monitor, and publishWorks posts a copy of the list after each change.
 * saveProgress inserts a work not yet cached and updates one that is.
 */
package app.pagelist;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syrovio.paint.coloring.model.Work;
import com.syrovio.paint.coloring.repository.RepoAppDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import app.util.ClientProvider;
import app.util.FileUtils;

public class WorkRepository {

    public Context context;

    public WorkListener listener;

    /**
     * Both collections hold the same Work objects, so a field change through one shows through the
     * other. Keys come from getWorkId on load and getRawId on add; saveProgress sets both ids to
     * the same value.
     */
    public HashMap<String, Work> worksById = new HashMap<>();
    public ArrayList<Work> worksList = new ArrayList<>();
    /**
     * Holds null until the first publishWorks; every later value is a new copy of worksList.
     */
    public MutableLiveData<ArrayList<Work>> worksLiveData =
            new MutableLiveData<>(null);

    public static volatile WorkRepository instance;

    public WorkRepository(Context context) {
        this.context = context;
        // Starts the asynchronous load; until it finishes, the cache is empty and findWork returns
        // null.
        loadWorks();
    }

    public static WorkRepository getInstance(Context context) {
        // Only an Application context is accepted; anything else throws IllegalArgumentException,
        // even when the instance already exists.
        if (context instanceof Application) {
            if (instance == null) {
                synchronized (WorkRepository.class) {
                    if (instance == null) {
                        instance = new WorkRepository(context);
                    }
                }
            }
            return instance;
        } else {
            throw new IllegalArgumentException("Please initialize with application context");
        }
    }

    @SuppressLint("CheckResult")
    public final void loadWorks() {
        Observable.fromCallable(new Callable<List<Work>>() {
            @Override
            public List<Work> call() {
                // Rows arrive newest lastModified first, and worksList keeps that order.
                List<Work> works = RepoAppDatabase.getInstance(context).workDao().getAllWorks();
                return works;
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).observeOn(ClientProvider.getComputationScheduler()).map(new Function<List<Work>, List<Work>>() {
            @Override
            public List<Work> apply(List<Work> works) {
                try {

                    // Rebuilt under the same monitor as publishWorks, findWork and
                    // getWorkMap, so they never see a half-filled cache. If two works share a
                    // workId, the map keeps the later one while the list keeps both.
                    synchronized (WorkRepository.this) {
                        worksList.clear();
                        worksList.addAll(works);
                        worksById.clear();
                        for (Work item : WorkRepository.this.worksList) {
                            worksById.put(item.getWorkId(), item);
                        }
                    }
                    // Called after the block, but publishWorks takes the same monitor, so the copy
                    // it posts is never taken mid-rebuild.
                    WorkRepository.this.publishWorks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return works;
            }
        }).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer<List<Work>>() {
            @Override
            public void accept(List<Work> works) {
                try {
                    // Reached even when the rebuild threw, because the map step catches the
                    // exception and passes the list on.
                    if (WorkRepository.this.listener != null) {
                        WorkRepository.this.listener.onWorksLoaded(WorkRepository.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, throwable -> throwable.printStackTrace());
    }

    @SuppressLint("CheckResult")
    public void insertWork(final Work work, final PageListManager.ValueCallback<Boolean> cb) {
        Observable.fromCallable(new Callable<Work>() {
            @Override
            public Work call() {
                try {
                    return WorkRepository.this.storeWork(work);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // fromCallable signals a null result as an error, so addWork is skipped and cb
                // gets false through reportInsertError.
                return null;
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).observeOn(ClientProvider.getComputationScheduler()).map(new Function<Work, Work>() {
            @Override
            public Work apply(Work work) {
                try {
                    return WorkRepository.this.addWork(work);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return work;
            }
        }).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer<Work>() {
            @Override
            public void accept(Work work) {
                try {
                    WorkRepository.this.notifyWorkAdded(cb, work);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                try {
                    WorkRepository.reportInsertError(cb, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Example: the first call for id "a" creates, caches and inserts a Work; a second call for "a"
     * finds it in worksById and only updates it. Lookup and creation share one lock, so two first
     * calls cannot both create a work.
     */
    public void saveProgress(String workId, int progress, PageListManager.ValueCallback<Boolean> cb) {
        Work work = null;
        boolean newWork = false;
        synchronized (this) {
            work = worksById.get(workId);
            if (work == null) {
                newWork = true;
                work = new Work();
                work.setRawId(workId);
                work.setWorkId(workId);
                work.setWorkPicPath(FileUtils.getWorkPath(context, workId));
                // Cached at once, so a second call before the insert finishes updates this work.
                worksById.put(workId, work);
            }
        }
        // Set outside the lock on the shared cached object, so cache readers see the new progress
        // before the database write finishes.
        work.setLastModified(System.currentTimeMillis());
        work.setProgress(progress);
        if (newWork) {
            insertWork(work, cb);
        } else {
            // The update writes with the same INSERT OR REPLACE as an insert, but the work keeps
            // its position in worksList.
            persistWorkAsync(work, cb);
        }

    }

    public void restartWork(final String workId, final PageListManager.ValueCallback<Boolean> cb) {
        // Removes the row and the work, output, watermark and task files, but keeps the rest of
        // the work folder.
        trashWork(workId, false, cb);
    }

    @SuppressLint("CheckResult")
    public void persistWorkAsync(final Work work, final PageListManager.ValueCallback<Boolean> cb) {
        Observable.fromCallable(new Callable<Work>() {
            @Override
            public Work call() {
                try {
                    return WorkRepository.this.saveWork(work);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null result turns into an error, so refreshAfterSave is skipped and cb gets
                // false through reportSaveError.
                return null;
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).observeOn(ClientProvider.getComputationScheduler()).map(new Function<Work, Work>() {
            @Override
            public Work apply(Work work) {
                try {
                    return WorkRepository.this.refreshAfterSave(work);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return work;
            }
        }).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer<Work>() {
            @Override
            public void accept(Work work) {
                try {
                    WorkRepository.this.notifyWorkSaved(cb, work);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                try {
                    reportSaveError(cb, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void notifyWorkSaved(final PageListManager.ValueCallback<Boolean> cb, final Work work) {
        if (WorkRepository.this.listener != null) {
            WorkRepository.this.listener.onWorkSaved(WorkRepository.this, work);
        }
        if (cb != null) {
            cb.onValue(true);
        }
    }

    public Work refreshAfterSave(Work work) {
        // Posts the list again so observers see the saved work's new fields.
        publishWorks();
        return work;
    }

    public Work saveWork(Work work) {
        // saveWork and storeWork both go through persistWork, so an insert and an update are the
        // same database call.
        return persistWork(work);
    }

    @SuppressLint("CheckResult")
    public void trashWork(final String workId, final boolean removeCompleteWorkFolder, final PageListManager.ValueCallback<Boolean> cb) {
        final Work work;
        synchronized (this) {
            // Only the lookup is locked; the work leaves the cache only after its row and files
            // have been deleted.
            work = worksById.get(workId);
        }
        if (work == null) {
            // The failure is posted to the main scheduler, so cb runs on the same thread as on
            // success and never synchronously inside trashWork.
            ClientProvider.getMainScheduler().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    notifyFailure(cb);
                }
            });
        } else {
            Observable.fromCallable(new Callable<Work>() {
                @Override
                public Work call() {
                    try {
                        // If this throws, the null result becomes an error: the work stays cached
                        // and cb gets false.
                        return WorkRepository.this.deleteWorkRecord(work, removeCompleteWorkFolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }).subscribeOn(ClientProvider.getIoScheduler()).observeOn(ClientProvider.getComputationScheduler()).map(new Function<Work, Work>() {
                @Override
                public Work apply(Work deleted) {
                    try {
                        // The list entry is removed through Work.equals and the map entry by
                        // workId.
                        return WorkRepository.this.removeWorkFromCache(work, workId, deleted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return deleted;
                }
            }).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer<Work>() {
                @Override
                public void accept(Work deleted) {
                    try {
                        WorkRepository.this.notifyWorkDeleted(cb, deleted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    try {
                        WorkRepository.reportDeleteError(cb, error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public Work addWork(Work work) {
        synchronized (this) {
            // saveProgress has already cached this work under the same id, so this put replaces
            // that entry. Adding at index 0 keeps the newest work first, as the load does.
            worksById.put(work.getRawId(), work);
            worksList.add(0, work);
        }
        publishWorks();
        return work;
    }

    public Work storeWork(Work work) {
        return persistWork(work);
    }

    public Work removeWorkFromCache(Work work, String workId, Work deleted) {
        synchronized (this) {
            worksList.remove(work);
            worksById.remove(workId);
        }
        publishWorks();
        return deleted;
    }

    public void notifyWorkDeleted(final PageListManager.ValueCallback<Boolean> cb, final Work work) {
        if (WorkRepository.this.listener != null) {
            WorkRepository.this.listener.onWorkDeleted(WorkRepository.this, work);
        }
        if (cb != null) {
            cb.onValue(true);
        }
    }

    public void notifyWorkAdded(final PageListManager.ValueCallback<Boolean> cb, final Work work) {
        // Inserts are reported through onWorkSaved too; the listener has no separate callback for
        // added works.
        if (WorkRepository.this.listener != null) {
            WorkRepository.this.listener.onWorkSaved(WorkRepository.this, work);
        }
        if (cb != null) {
            cb.onValue(true);
        }
    }

    public Work deleteWorkRecord(Work work, boolean removeCompleteWorkFolder) {
        deleteWorkFromDb(work, removeCompleteWorkFolder);
        return work;
    }

    /**
     * Keeps one listener; a new call replaces the old one.
     */
    public void addListener(WorkListener listener) {
        this.listener = listener;
    }

    public LiveData<ArrayList<Work>> getWorkList() {
        return worksLiveData;
    }


    public Work findWork(String workId) {
        // Returns the cached object, not a copy, so changes to it appear in the cache and in the
        // next published list.
        synchronized (this) {
            return worksById.get(workId);
        }
    }

    public final Work deleteWorkFromDb(Work work, boolean removeCompleteWorkFolder) {
        // The row is deleted before the files; if the delete throws, no files are removed.
        RepoAppDatabase.getInstance(context).workDao().delete(work);
        clearWorkFiles(work.getWorkId(), removeCompleteWorkFolder);
        return work;
    }

    /**
     * true deletes the whole work folder plus its zip. false deletes only the work, watermark,
     * output and task files. The path in taskPath is deleted in both cases.
     */
    public final void clearWorkFiles(String workId, boolean removeCompleteWorkFolder) {
        String taskPath;
        if (removeCompleteWorkFolder) {
            //删除涂色文件夹
            FileUtils.deleteDirectory(FileUtils.getWorkFolder(context, workId));
            taskPath = FileUtils.getWorkZipPath(context, workId);

        } else {
            String workPath = FileUtils.getWorkPath(context, workId);
            //删除输出文件
            String outputPath = FileUtils.getOutputPath(context, workId);
            taskPath = FileUtils.getTaskPath(context, workId);

            FileUtils.deleteFile(workPath);
            FileUtils.deleteFile(outputPath);
            FileUtils.deleteFile(FileUtils.getWatermarkPath(context, workId));
        }
        FileUtils.deleteFile(taskPath);
    }

    /**
     * Static and separate from the cache and the database; it removes only the four paths built
     * below under the work root for id.
     */
    public static void deleteAllWorkFiles(Context context, String id) {
        String workRoot = FileUtils.getWorkRootPath(context, id);
        String page = workRoot + "/page.png";
        FileUtils.deleteFile(page);
        String map = workRoot + "/map.png";
        FileUtils.deleteFile(map);
        String output = workRoot + "/output";
        FileUtils.deleteFile(output);
        String special = workRoot + "/special.png";
        FileUtils.deleteFile(special);
    }

    public interface WorkListener {
        void onWorksLoaded(WorkRepository repository);

        void onWorkSaved(WorkRepository repository, Work work);

        void onWorkDeleted(WorkRepository repository, Work work);
    }

    /**
     * postValue can be called from any thread, and LiveData delivers on the main thread; several
     * posts made before delivery reach observers as the last one only. The copy keeps later cache
     * changes out of a value already posted.
     */
    public final synchronized void publishWorks() {
        worksLiveData.postValue(new ArrayList<>(worksList));
    }

    /**
     * These error reporters and notifyFailure all give cb false, and each accepts a null cb.
     */
    public static void reportInsertError(final PageListManager.ValueCallback<Boolean> cb, final Throwable error) {
        error.printStackTrace();
        if (cb != null) {
            cb.onValue(Boolean.FALSE);
        }
    }

    public static void reportSaveError(final PageListManager.ValueCallback<Boolean> cb, final Throwable error) {
        error.printStackTrace();
        if (cb != null) {
            cb.onValue(Boolean.FALSE);
        }
    }

    public static void reportDeleteError(final PageListManager.ValueCallback<Boolean> cb, final Throwable error) {
        error.printStackTrace();
        if (cb != null) {
            cb.onValue(Boolean.FALSE);
        }
    }

    public static void notifyFailure(final PageListManager.ValueCallback<Boolean> cb) {
        if (cb != null) {
            cb.onValue(Boolean.FALSE);
        }
    }

    public HashMap<String, Work> getWorkMap() {
        synchronized (this) {
            // clone() is shallow: the map is new, but its Work objects are shared with the cache.
            return (HashMap<String, Work>) worksById.clone();
        }
    }

    public final Work persistWork(Work work) {
        // Blocks on the database; here it is reached from the io callables of insertWork and
        // persistWorkAsync.
        RepoAppDatabase.getInstance(context).workDao().insert(work);
        return work;
    }
}
