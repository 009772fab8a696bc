/*
 * Shows a bottom sheet that previews one coloring work, chosen by the id given to newInstance, and
 * turns button taps into actions on it. onCreateDialog reads the arguments and loads the work and
 * its watermark state. onViewCreated then sizes the image, chooses the visible buttons by whether
 * progress is 100, and loads the picture with Glide. Continue, restart and trash go to an
 * OperationListener found on the parent fragment or the activity; restart and trash first pass
 * through a ConfirmDialog whose answer comes back through onConfirmed. Saving and sharing go
 * through SaveButton and ShareHelper, and a rewarded video ad can remove the watermark, which is
 * then stored per work in the WatermarkStore.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.pagelist.PageListManager;
import app.pagelist.RemoteLogger;
import app.pagelist.WatermarkStore;

import ads.AdSettings;
import ads.RewardedAdManager;

import app.util.AdAnalytics;
import app.util.FileUtils;
import app.util.LogHelper;
import app.util.PermissionUtils;
import app.util.ShareHelper;
import app.util.ToastUtil;

import host.HostActivityCallbacks;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.SaveButton;
import com.syrovio.paint.coloring.model.ModelBaseRemoteLog;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * dialog for display work preview, and handle user actions.
 */
public class PreviewDialog extends BottomSheetDialogFragment implements View.OnClickListener, ConfirmDialog.ConfirmListener {


    /**
     * Created in onAttach from the attaching context; onClick reads the stored ad type from it to
     * decide whether the watermark reward offer can be shown.
     */
    AdSettings adSettings;

    /**
     * Receives the work for the three actions that leave this preview; findCallback looks for it
     * on the parent fragment first, then on the activity.
     */
    public interface OperationListener {
        void onContinue(Work work);

        void onRestart(Work work);

        void onTrash(Work work);
    }

    private static final String ARG_WORK_ID = "args_work_id";
    private static final String ARG_FROM = "args_from";
    private static final String ARG_FROM_POSITION = "args_from_position";
    /**
     * Confirmation ids passed to ConfirmDialog and matched in onConfirmed to tell a restart answer
     * from a delete answer.
     */
    private static final int ID_TRASH = 100;
    private static final int ID_RESTART = 200;
    public String workId;
    /**
     * fromScreen and fromPosition are only used in the remote save log, together with workId.
     */
    public String fromScreen;
    public int fromPosition;
    public Work work;

    public HostActivityCallbacks previewListener;
    public AppCompatImageView imageView;
    public SaveButton saveButton;

    public String workFilePath;
    public WatermarkStore watermarkStore;
    /**
     * Starts from the WatermarkStore in onCreateDialog and becomes true after a rewarded ad
     * closes; it decides whether the watermark row shows and whether shares carry the watermark.
     */
    public boolean watermarkRemoved = false;
    public View watermarkContainer;
    /**
     * Set by showProgressDialog when a save starts; postSaveResult does nothing while it is still
     * null, so a result without a preceding start shows no toast.
     */
    public SavingDialog progressDialog;
    /**
     * Set only when the user taps the watch button; onWatermarkRemoved ignores every call until
     * then.
     */
    public boolean videoAdRequested = false;

    @Nullable
    private OperationListener findCallback() {
        Fragment parent = getParentFragment();
        if (parent instanceof OperationListener) {
            return (OperationListener) parent;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof OperationListener) {
            return (OperationListener) activity;
        }
        return null;
    }

    /**
     * Puts the popup into a loading state, hiding the watch button so it cannot be tapped twice,
     * then asks RewardedAdManager to show the ad for the given popup; when the ad closes,
     * onWatermarkRemoved applies the removal.
     */
    private void showRewardVideo(View watchAdsBtn, TextView titleView, TextView txtLoadDes, ProgressBar progressBar, Dialog dialog, View view) {
        watchAdsBtn.setVisibility(View.GONE);
        titleView.setText("Video is Loading...");
        txtLoadDes.setText("Please Wait Until Video can loaded !!");
        progressBar.setVisibility(View.VISIBLE);
        // Must be set before the ad can close; otherwise onWatermarkRemoved would ignore the close
        // and keep the watermark.
        videoAdRequested = true;
        RewardedAdManager.getInstance().showRewardedAd(getActivity(), dialog, new RewardedAdManager.RewardCloseListener() {
            @Override
            public void onClosed() {
                Log.e("Rewarded_Video", " onAdClosed");
                onWatermarkRemoved();
            }
        });
    }


    /**
     * The values go into the arguments Bundle rather than fields so they survive the fragment
     * being recreated; onCreateDialog reads them back.
     */
    public static PreviewDialog newInstance(String workId, String fromScreen, int fromPosition) {
        Bundle args = new Bundle();
        args.putString(ARG_WORK_ID, workId);
        args.putString(ARG_FROM, fromScreen);
        args.putInt(ARG_FROM_POSITION, fromPosition);

        PreviewDialog dialog = new PreviewDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (getArguments() != null) {
            workId = getArguments().getString(ARG_WORK_ID);
            fromScreen = getArguments().getString(ARG_FROM);
            fromPosition = getArguments().getInt(ARG_FROM_POSITION);
        }
        // The work and watermark flag are looked up here, before onViewCreated reads both to
        // choose the buttons. An unknown or null id leaves work null, so the view falls back to
        // the continue layout and loads no image.
        PageListManager manager = PageListManager.getInstance(getContext().getApplicationContext());
        work = manager.getWorkRepository().findWork(workId);
        watermarkStore = manager.getWatermarkStore();
        watermarkRemoved = watermarkStore.isRemoved(workId);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.PreviewDialogStyle;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from the superclass call is logged as a warning and swallowed instead of
        // reaching the caller.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            LogHelper.log(Log.WARN, "PreviewDialog", "open operation dialog failed", e);
        }
    }


    public void showWatermarkAd() {
        // Builds a separate popup that offers a video in exchange for removing the watermark; it
        // cannot be cancelled, so only the close icon or the ad flow ends it.
        final Dialog dialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
        dialog.setContentView(R.layout.video_ad_popup);
        dialog.setCancelable(false);
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();

        // The popup takes 90% of the visible window width measured from the activity's decor view;
        // for a 1080 px frame that is (int) (1080 * 0.9) = 972 px, with the height wrapping the
        // content.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        dialog.getWindow().setLayout((int) (displayRectangle.width() * (0.9f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView titleView = dialog.findViewById(R.id.TxtTitle1);
        TextView txtLoadDes = dialog.findViewById(R.id.TxtDes);
        ProgressBar progressBar = dialog.findViewById(R.id.Loadingbar);

        txtLoadDes.setText(getResources().getString(R.string.txt_remove_watermark));
        final View watchButton = dialog.findViewById(R.id.watch_video_ads_btn);
        AppCompatImageView closeIcon = dialog.findViewById(R.id.close_iv_vd);
        closeIcon.setOnClickListener(view -> dialog.dismiss());
        watchButton.setOnClickListener(view -> showRewardVideo(watchButton, titleView, txtLoadDes, progressBar, dialog, view));

        dialog.show();
    }


    /**
     * Connects SaveButton's callbacks to the saving progress dialog and toasts: onStart opens the
     * progress dialog, and success or failure closes it 800 ms later.
     */
    public class SaveListener implements SaveButton.SaveCallback {
        @Override
        public void onStart() {
            showProgressDialog();
        }

        @Override
        public void onSuccess() {
            // A successful save is reported both to the remote log, with the screen and position
            // the preview was opened from, and to the ad analytics.
            RemoteLogger.sendLog(new ModelBaseRemoteLog("save", workId, fromScreen, fromPosition));
            AdAnalytics.getInstance().logPageSave(workId);
            postSaveResult(true, 800L);
        }

        @Override
        public void onFailure() {
            postSaveResult(false, 800L);
        }

        @Override
        public void onNoPermission() {
            // Asks for the storage write permission with request code 12; the save is not retried
            // here.
            PermissionUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 12);
        }
    }

    /**
     * Posts onSaveResult on the image view after the delay, so the progress dialog stays up at
     * least that long. The 800 ms post lands after the 100 ms show posted by showProgressDialog,
     * so the dialog is shown before it is dismissed.
     */
    public void postSaveResult(final boolean success, final long delayMillis) {
        if (progressDialog != null) {
            imageView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    onSaveResult(success);
                }

            }, delayMillis);
        }
    }


    /**
     * Skipped when the fragment no longer has an activity, for example after a dismissal during
     * the 100 ms delay.
     */
    public void showSaveDialog() {
        if (getActivity() != null) {
            progressDialog.show(getChildFragmentManager(), SavingDialog.TAG);
        }
    }

    /**
     * Closes the progress dialog and toasts the outcome; when the fragment has no activity,
     * neither happens.
     */
    public void onSaveResult(boolean success) {
        if (getActivity() != null) {
            progressDialog.dismiss();
            if (success) {
                ToastUtil.showShortToastRes(getContext(), R.string.save_img_success);
            } else {
                ToastUtil.showShortToastRes(getContext(), R.string.save_img_failed);
            }
        }
    }

    /**
     * Applies the removal everywhere it is tracked: hides the watermark row, sets the flag used by
     * sharing, tells the save button, and stores the state under the work id so a later preview of
     * the same work starts without the watermark.
     */
    public void onWatermarkRemoved() {
        if (videoAdRequested) {
            watermarkContainer.setVisibility(View.GONE);
            watermarkRemoved = true;
            if (saveButton != null) saveButton.setWatermarkRemoved(true);
            if (watermarkStore != null) watermarkStore.markRemoved(workId);

        }


    }

    /**
     * Reuses a SavingDialog already attached under the same tag, so repeated saves do not stack
     * two progress dialogs, then shows it after a 100 ms post on the image view.
     */
    public void showProgressDialog() {
        Fragment prevFragment = getChildFragmentManager().findFragmentByTag(SavingDialog.TAG);
        progressDialog = prevFragment == null ? new SavingDialog() : (SavingDialog) prevFragment;
        progressDialog.setArguments(new Bundle());
        imageView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                showSaveDialog();
            }

        }, 100L);
    }

    /**
     * Only a successful share has an effect, which is an analytics event for the work; start and
     * failure are ignored.
     */
    public class ShareListener implements ShareHelper.ShareCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess() {

            AdAnalytics.getInstance().preparePageEvent(workId);
        }

        @Override
        public void onFailure() {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        adSettings = new AdSettings(context);
        // previewListener is set only when the activity implements HostActivityCallbacks, and
        // onDetach clears it again.
        if (getActivity() != null) {
            if (getActivity() instanceof HostActivityCallbacks) {
                this.previewListener = ((HostActivityCallbacks) getActivity());
            }
        }
    }

    @Override
    public void onDestroy() {
        imageView = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View target) {
        switch (target.getId()) {
            case R.id.watermark_container_cl:
                // The reward offer appears only when the stored ad type equals "0",
                // compared ignoring case. Any other value shows the "not available" toast.
                if (adSettings.getStoredString(AdSettings.AD_TYPE_KEY).equalsIgnoreCase("0")) {
                    showWatermarkAd();
                } else {
                    ToastUtil.showShortToastRes(getContext(), R.string.reward_video_not_available);
                }
                break;
            case R.id.operation_continue:
                Log.e("PreviewDialog", "operation_continue");
                notifyContinue();

            case R.id.close_icon:
                dismiss();
                break;
            case R.id.operation_restart:
                showRestartConfirm();
                break;
            case R.id.operation_trash:
                showDeleteConfirm();
                break;
            case R.id.operation_save:
                // SaveButton performs the save and reports through the SaveListener set up in
                // onViewCreated, which happens only for finished works.
                saveButton.save();
                break;
            case R.id.operation_share:
                // The flag is inverted because ShareHelper takes whether to include the watermark,
                // so a work whose watermark was removed is shared without it.
                ShareHelper.share(getContext(), workId, !watermarkRemoved, new ShareListener());
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_color_preview, container, false);
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The layout listener expands the bottom sheet fully once the first layout pass is done,
        // instead of leaving it partly shown.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(root));

        imageView = root.findViewById(R.id.operation_image);
        PageListManager manager = PageListManager.getInstance(getContext().getApplicationContext());
        ModelRemotePageItem pageItem = manager.findLatestOrDailyPage(workId);
        // The image height is fixed by a dimension resource, and the width follows the page's
        // height / width ratio; with no matching page the ratio stays 1 and the image is square.
        // For example, a 1000 x 1500 page gives a ratio of 1.5, so a 300 px height gives a 200 px
        // width.
        float ratio = 1;
        if (pageItem != null) ratio = pageItem.getHeight() * 1.0f / pageItem.getWidth();
        float height = getResources().getDimension(R.dimen.preview_dialog_image_width);
        float width = height / ratio;
        ViewGroup.MarginLayoutParams mlp = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        mlp.width = (int) width;
        mlp.height = (int) height;
        imageView.setLayoutParams(mlp);

        // The cover view frames the image, so it gets the same size plus one border width on each
        // axis; with a 4 px border, the 200 x 300 image above gets a 204 x 304 cover.
        View indicator = root.findViewById(R.id.image_cover_view);
        mlp = (ConstraintLayout.LayoutParams) indicator.getLayoutParams();
        height += getResources().getDimension(R.dimen.photo_frame_border_width);
        width += getResources().getDimension(R.dimen.photo_frame_border_width);
        mlp.width = (int) width;
        mlp.height = (int) height;
        indicator.setLayoutParams(mlp);

        root.findViewById(R.id.close_icon).setOnClickListener(this);
        View mContinue = root.findViewById(R.id.operation_continue);
        View mShare = root.findViewById(R.id.operation_share);
        workFilePath = FileUtils.getWorkPath(getContext(), workId);
        saveButton = root.findViewById(R.id.operation_save);

        // A work counts as finished only at progress 100: finished works offer share and save,
        // while unfinished works, and a missing work, offer continue.
        if (work != null && work.getProgress() == 100) {
            mContinue.setVisibility(View.GONE);
            mShare.setVisibility(View.VISIBLE);
            mShare.setOnClickListener(this);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.configure(work.getWorkId(), watermarkRemoved, new SaveListener());
            saveButton.setOnClickListener(this);
        } else {
            mContinue.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            mContinue.setOnClickListener(this);

        }
        watermarkContainer = root.findViewById(R.id.watermark_container_cl);
        // The watermark row is made visible and clickable only for a finished work whose watermark
        // is still present; otherwise it is left as inflated.
        if (work != null && work.getProgress() == 100 && !watermarkRemoved) {
            watermarkContainer.setVisibility(View.VISIBLE);
            watermarkContainer.setOnClickListener(this);
        }
        root.findViewById(R.id.operation_restart).setOnClickListener(this);
        root.findViewById(R.id.operation_trash).setOnClickListener(this);
        root.findViewById(R.id.operation_image).setOnClickListener(this);
        // The memory cache is skipped, and for a found work the request is keyed on the file's
        // last-modified time, so a picture rewritten since the last load is fetched again rather
        // than reused from the disk cache.
        RequestOptions options = new RequestOptions().skipMemoryCache(true).dontAnimate();

        if (work != null) {
            options = options.priority(Priority.HIGH).
                    signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            Glide.with(this).load(work.getWorkPicPath())
                    .apply(options).into(imageView);
        }
    }

    /**
     * Each notify method passes the loaded work, which may be null, to the listener from
     * findCallback and does nothing when no listener is found.
     */
    private void notifyContinue() {
        OperationListener callback = findCallback();
        if (callback != null) {
            callback.onContinue(work);
        }
    }

    private void notifyRestart() {
        OperationListener callback = findCallback();
        if (callback != null) {
            callback.onRestart(work);
        }
    }

    private void notifyTrash() {
        OperationListener callback = findCallback();
        if (callback != null) {
            callback.onTrash(work);
        }
    }

    /**
     * The confirm dialog is a child of this fragment; ID_RESTART lets onConfirmed tell this answer
     * from the delete one.
     */
    private void showRestartConfirm() {
        ConfirmDialog.newInstance(ID_RESTART, getString(R.string.restart_confirm), null,
                getString(R.string.restart), getString(R.string.cancel))
                .show(getChildFragmentManager(), "confirm_restart");
    }

    private void showDeleteConfirm() {
        ConfirmDialog.newInstance(ID_TRASH, getString(R.string.delete_confirm), null,
                getString(R.string.delete), getString(R.string.cancel))
                .show(getChildFragmentManager(), "confirm_trash");
    }

    /**
     * Option selections from the confirm dialog are ignored.
     */
    @Override
    public void onOptionSelected(int optionId) {
    }

    @Override
    public void onConfirmed(int confirmId) {
        // Unknown ids return early and leave the preview open; restart and trash notify the
        // listener first and only then dismiss the preview.
        if (confirmId == ID_RESTART) {
            notifyRestart();
        } else if (confirmId == ID_TRASH) {
            notifyTrash();
        } else {
            return;
        }
        dismiss();
    }

     @Override
    public void onDetach() {
        super.onDetach();
        this.previewListener = null;
    }

    /**
     * Keeps the root view so it can unregister itself from the same tree observer it was added to.
     */
    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final View rootView;

        public LayoutListener(View v) {
            this.rootView = v;
        }

        @Override
        public void onGlobalLayout() {
            // runs once, after the first layout pass
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // getDialog can be null if the fragment has no dialog by the time layout runs; the
            // sheet view is looked up by the material library's design_bottom_sheet id.
            Dialog target = getDialog();
            if (target != null) {
                BottomSheetBehavior.from(target.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }


}
