/*
 * Hosts the save and share buttons of the artwork screen and acts on the image given through
 * setImageInfo. A click first tells the item callback. Then, only when an image path is set, it
 * either saves through FileUtils on an io thread, with results back on the main thread, or hands
 * the path to ShareHelper, and finally marks the host activity busy. The parent learns of save
 * progress and outcome through SaveImgCallback, whose onSaveStart comes before any result.
 */
package com.syrovio.paint.coloring.View;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrovio.paint.coloring.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import app.util.EventLogger;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ShareHelper;
import app.util.ToastUtil;

import io.reactivex.functions.Consumer;

import host.HostActivityCallbacks;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * A ViewGroup with the buttons for saving and sharing the artwork image.
 */
public class ViewShareLayout extends ConstraintLayout implements  View.OnClickListener {
    public static final String TAG = ViewShareLayout.class.getSimpleName();

    /**
     * All four hooks are optional. Each call site checks itemClickCallback and saveImgCallback for
     * null, while shareImgCallback is passed straight to ShareHelper.
     */
    public ItemClickCallback itemClickCallback;
    public SaveImgCallback saveImgCallback;
    public ShareHelper.ShareCallback shareImgCallback;
    public String imagePath;
    /**
     * Save and share both pass the negation of this flag to their helper, so the default false
     * passes true.
     */
    public boolean watermarkHidden = false;

    public ViewShareLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ViewShareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only a context that implements HostActivityCallbacks is told; any other context is left
     * alone. Busy is always set to true and is never cleared here.
     */
    private void notifyHost() {
        Context ctx = getContext();
        if (ctx instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks)ctx).setBusy(true);
        }
    }

    private void initViews() {
        View v = inflate(getContext(), R.layout.view_sharing_layout, this);
        v.findViewById(R.id.save_ll).setOnClickListener(this);
        v.findViewById(R.id.share_ll).setOnClickListener(this);
    }

    private void shareImage() {
        EventLogger.logEvent("share_category", "common_share_btn_click");
        ShareHelper.share(getContext(), imagePath, !watermarkHidden, shareImgCallback);
    }

    private void save() {
        // Only below Android 10 (API 29) is the storage write permission checked; on newer
        // versions saving goes straight on. Without the permission, onPermissionDenied fires and
        // the method returns before the event is logged or onSaveStart fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (saveImgCallback != null) {
                    saveImgCallback.onPermissionDenied();
                }
                return;
            }
        }
        EventLogger.logEvent("share_category", "save_btn_click");
        startSave();
    }

    public boolean hasImagePath() {
        // True for a non-null, non-empty path; otherwise onClick ignores both buttons.
        return !TextUtils.isEmpty(imagePath);
    }

    /**
     * Handle onNext when Save workdone to Album
     */
    public void onSaveResult(Boolean result) {
        // SaveImageTask throws instead of emitting false, so a failed save from it arrives through
        // onSaveError rather than this branch.
        if (result) {
            if (saveImgCallback != null) {
                saveImgCallback.onSaveSuccess();
            }

        } else {
            if (saveImgCallback != null) {
                saveImgCallback.onSaveFailed();
            }
        }
    }

    /**
     * Handle onError when Save workdone to Album
     */
    public void onSaveError(Throwable throwable) {
        // A throwable with no message shows the text followed by null.
        ToastUtil.showShortToast(getContext(), "save img fail:" + throwable.getMessage());
        if (saveImgCallback != null) {
            saveImgCallback.onSaveFailed();
        }
    }

    public void startSave() {
        if (saveImgCallback != null) {
            // Fires on the calling thread before the task is subscribed, so the callback sees the
            // start before any result or error.
            saveImgCallback.onSaveStart();
        }
        // The task runs on the io scheduler and both consumers run on the main thread, so the
        // callbacks can touch views. Exceptions thrown by the callbacks are caught and printed
        // rather than passed back into RxJava.
        Single.create(new SaveImageTask())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean result) {
                                try
                                {
                                    onSaveResult(result);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            try
                            {
                                onSaveError(throwable);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                );
    }

    public void setImageInfo(String imagePath, boolean watermarkHidden) {
        this.imagePath = imagePath;
        this.watermarkHidden = watermarkHidden;
    }

    public void setWatermarkHidden(boolean watermarkHidden) {
        this.watermarkHidden = watermarkHidden;
    }

    @Override
    public void onClick(View v) {
        // Fires on every click, even when no image path is set and nothing else happens.
        if (itemClickCallback != null) {
            itemClickCallback.onItemClick();
        }

        if (hasImagePath()) {
            switch (v.getId()) {
                case R.id.save_ll:
                    save();
                    break;
                case R.id.share_ll:
                    shareImage();
                    break;
                default:
                    break;
            }
            // Runs after either button, including a save that stopped on a denied permission.
            notifyHost();
        }
    }

    public void setOnItemClickCallback(ItemClickCallback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    public void setSaveImgCallback(SaveImgCallback saveImgCallback) {
        this.saveImgCallback = saveImgCallback;
    }

    public void setShareImgCallback(ShareHelper.ShareCallback shareImgCallback) {
        this.shareImgCallback = shareImgCallback;
    }

    /**
     * Parent could be notified when user click on the buttons
     */
    public interface ItemClickCallback {
        void onItemClick();
    }

    public interface SaveImgCallback {
        void onSaveSuccess();

        void onPermissionDenied();

        void onSaveFailed();

        void onSaveStart();
    }

    /**
     * Task that saves the artwork to storage (Album)
     */
    public class SaveImageTask implements SingleOnSubscribe<Boolean> {

        @Override
        public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
            // Runs on the io thread and reads imagePath and watermarkHidden at subscribe time, so
            // it uses their values at that moment, not those from when startSave was called.
            boolean result = FileUtils.saveArtwork(getContext(), imagePath, !watermarkHidden);
            if (!result) {
                // Throwing from subscribe makes Single.create deliver the exception as an error,
                // so a false result reaches onSaveError.
                throw new Exception("Fail save workBitmap to Album");
            }
            emitter.onSuccess(result);
        }
    }

}
