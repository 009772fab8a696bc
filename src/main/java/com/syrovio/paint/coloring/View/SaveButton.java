/*
 * Saves an artwork file to the device album off the main thread and reports progress through a
 * SaveCallback. configure supplies the file path, watermark flag and callback before save is
 * called. save checks storage permission on devices older than Android 10, calls onStart, then
 * runs AlbumSaveSource on an IO thread. Its outcome is delivered on the main thread to
 * onSaveResult or onSaveError.
 */
package com.syrovio.paint.coloring.View;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

public class SaveButton extends AppCompatButton {
    public static final String TAG = SaveButton.class.getSimpleName();

    public String filePath;
    public boolean watermarkRemoved = false;

    public SaveCallback callback;

    public SaveButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SaveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWatermarkRemoved(boolean watermarkRemoved) {
        this.watermarkRemoved = watermarkRemoved;
    }

    public void configure(String filePath, boolean watermarkRemoved, SaveCallback callback) {
        this.filePath = filePath;
        this.watermarkRemoved = watermarkRemoved;
        this.callback = callback;
    }

    public void save() {
        // From Android 10 on, no write permission is checked. Below it, a missing permission ends
        // the save with onNoPermission, and onStart is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (callback != null) callback.onNoPermission();
            return;
        }

        if (callback != null) {
            callback.onStart();
        }

        Observable.create(new AlbumSaveSource())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object result) {
                        try {
                            onSaveResult((Boolean) result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) {
                        try {
                            onSaveError((Throwable) throwable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void onSaveResult(Boolean saved) {
        if (saved) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Shows the exception message as a toast before reporting failure, so the user sees a reason
     * even when no callback is set.
     */
    public void onSaveError(Throwable throwable) {
        ToastUtil.showShortToast(getContext(), "save img fail:" + throwable.getMessage());

        if (callback != null) callback.onFailure();
    }

    public class AlbumSaveSource implements ObservableOnSubscribe<Boolean> {
        @Override
        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
            // Passes the inverse of watermarkRemoved, so a button configured with watermarkRemoved
            // false passes true. A false result is turned into an exception, which routes it to
            // onSaveError instead of onSaveResult.
            boolean saved = FileUtils.saveArtwork(getContext(), filePath, !watermarkRemoved);
            if (!saved) {
                throw new Exception("Fail save workBitmap to Album");
            }

            emitter.onNext(saved);
        }
    }

    public interface SaveCallback {
        void onStart();

        void onNoPermission();

        void onFailure();

        void onSuccess();
    }
}
