/*
 * Builds an image share intent for a saved work off the main thread, then starts the system share
 * chooser flow. share wraps createAndShare in an RxJava Single that runs on ClientProvider's IO
 * scheduler and delivers its outcome on the main scheduler to onShareSuccess or onShareError. The
 * caller's ShareCallback is told onStart from the worker thread, then onSuccess or onFailure on
 * the main scheduler; a null callback is allowed throughout.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.syrovio.paint.coloring.R;

import java.io.File;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

public class ShareHelper {

    public static void share(Context context, String workName, boolean isSucceed, final ShareCallback callback) {
        Single.create(new SingleOnSubscribe() {
            @Override
            public void subscribe(SingleEmitter emitter) {
                // Exceptions from createAndShare, including the empty-path one, are caught,
                // printed and passed on to the error callback unless the share already succeeded.
                try {
                    createAndShare(callback, context, workName, isSucceed, emitter);
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.tryOnError(e);
                }
            }
        }).subscribeOn(ClientProvider.getIoScheduler()).observeOn(ClientProvider.getMainScheduler()).subscribe(new Consumer() {
            // Exceptions thrown by the callback are caught and printed so they do not reach
            // RxJava's error handling.
            @Override
            public void accept(Object o) {
                try {
                    onShareSuccess(callback, o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) {
                try {
                    onShareError(callback, (Throwable) o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void onShareError(ShareCallback callback, Throwable e) {
        e.printStackTrace();
        if (callback != null) {
            callback.onFailure();
        }
    }

    public static void onShareSuccess(ShareCallback callback, Object o) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The saved image path from FileUtils must be non-empty, otherwise the thrown exception ends
     * up in onFailure.
     */
    public static void createAndShare(ShareCallback callback, Context context, String workName, boolean isSucceed, SingleEmitter emitter) throws Exception {
        if (callback != null) {
            callback.onStart();
        }
        String savedImagePath = FileUtils.getSavedImagePath(context, workName, isSucceed);
        if (TextUtils.isEmpty(savedImagePath)) {
            throw new Exception("Fail create work for share");
        }
        // The authority string must match a FileProvider declared in the manifest, and the file
        // must lie under its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider
                .getUriForFile(context, context.getString(R.string.file_provider_authority), new File(savedImagePath.toString()));
        Intent intent = new Intent("android.intent.action.SEND");
        // Needed because the context may not be an Activity, and starting an activity from other
        // contexts requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.setType("image/*");

        // Success is signalled before the activity starts, so onSuccess reports only that the
        // intent was built.
        emitter.onSuccess(Boolean.TRUE);
        startShareIntent(context, intent);
    }

    public static void startShareIntent(Context context, Intent intent) {
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * onStart runs on the IO scheduler thread; onSuccess and onFailure run on the main scheduler.
     */
    public interface ShareCallback {
        void onStart();

        void onSuccess();

        void onFailure();
    }
}
