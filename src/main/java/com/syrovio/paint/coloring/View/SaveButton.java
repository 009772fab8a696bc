package com.syrovio.paint.coloring.View;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import f7.h_2;
import f7.i_2;
import f7.j_2;

import h7.a_2;

import k7.d_2;

import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

/**
 * Saves the artwork at filePath and reports progress through SaveCallback. Call configure before
 * save.
 */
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

    /**
     * Below Android Q the storage permission is required. Without it, only onNoPermission fires
     * and onStart is never called.
     */
    public void save() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (callback != null) callback.onNoPermission();
            return;
        }

        if (callback != null) {
            callback.onStart();
        }

        h_2.c(new AlbumSaveSource())
                .p(x7.a_2.b())
                .i(a_2.a())
                .m(new d_2() {
                    // Exceptions thrown by callbacks are caught and printed so they don't
                    // propagate. A null result would fail when unboxed and be caught here too.
                    @Override
                    public void b(Object result) {
                        try {
                            onSaveResult((Boolean) result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new d_2() {
                    @Override
                    public void b(Object throwable) {
                        try {
                            onSaveError((Throwable) throwable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void onSaveResult(Boolean aBoolean) {
        if (aBoolean) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public void onSaveError(Throwable throwable) {
        Throwable throwable1 = throwable;
        throwable1.getMessage();
        // A null message still builds a string, ending in "null".
        ToastUtil.showShortToast(getContext(), "save img fail:" + throwable1.getMessage());

        if (callback != null) callback.onFailure();
    }

    /**
     * filePath and watermarkRemoved are read when the source runs, not when save() is called.
     */
    public class AlbumSaveSource implements j_2<Boolean> {
        @Override
        public void a(i_2<Boolean> emitter) throws Exception {
            // The flag is inverted before it is passed on.
            boolean saved = FileUtils.saveArtwork(getContext(), filePath, !watermarkRemoved);
            // A failed save throws instead of emitting false, so the emitter only ever receives
            // true.
            if (!saved) {
                throw new Exception("Fail save workBitmap to Album");
            }

            emitter.b(saved);
        }
    }

    public interface SaveCallback {
        void onStart();

        void onNoPermission();

        void onFailure();

        void onSuccess();
    }
}
