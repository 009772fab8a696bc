/*
 * Runs one paint-by-number page: it reads the picture id, source and position from its arguments,
 * gets a ColoringViewModel, and swaps three transition Scenes (loading, coloring and done) inside
 * sceneRoot. The view model's LiveData values (state, result, hintCount, selectedNumber and the
 * settings) drive the UI through observers registered in onViewCreated. The NumberFiller picture,
 * once it arrives through result, reports fills and its own state back through ColoringListener,
 * which moves viewModel.state between COLORING and SHARING. Back and continue presses go through
 * onBackPressed, which may show an interstitial, sets PENDING_EXIT, saves unsaved work and leaves
 * through finishColoring. Insets, reward video and ad hooks come from the host activity when it
 * implements HostActivityCallbacks; without one, those calls return early or return false.
 */
package com.syrovio.paint.coloring.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import app.dialog.SavingDialog;
import app.dialog.SettingDialog;
import app.soldetor.NumberFiller;
import app.pagelist.DownloadManager;
import app.pagelist.PageListManager;
import app.pagelist.RemoteLogger;
import app.util.AdAnalytics;
import app.util.AppPrefs;
import app.util.AppRatingManager;
import app.util.DensityUtils;
import app.util.EventLogger;
import app.util.EventTracker;
import app.util.FragmentUtils;
import app.util.PermissionUtils;
import app.util.RemoteConfigManager;
import app.util.ShareHelper;
import app.util.SoundPlayer;
import app.util.ToastUtil;
import app.viewmodel.ColoringViewModel;
import ads.AdSettings;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import map.markers.MarkerStyle;
import confetti.ConfettiBuilder;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import placement.AdPlacement;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.View.ViewAdBounce;
import com.syrovio.paint.coloring.View.ViewReward;
import com.syrovio.paint.coloring.View.ViewShareLayout;
import com.syrovio.paint.coloring.View.colornumber.ButtonHintTool;
import com.syrovio.paint.coloring.View.colornumber.PanelColorNumber;
import com.syrovio.paint.coloring.View.photoview.PhotoView;
import com.syrovio.paint.coloring.View.shimmer.ShimmerFrameLayout;
import com.syrovio.paint.coloring.model.ModelBaseRemoteLog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import host.HostActivityCallbacks;

import gesture.PhotoGestureAdapter;

import com.google.android.gms.ads.AdSize;

import reward.BackAndRewardHandler;
import callbacks.ShareRectCallback;
import callbacks.ToastDismissTask;

public class ColoringFragment extends Fragment implements BackAndRewardHandler {
    /**
     * Raised by one in every onCreate; nothing in this class lowers it.
     */
    public static int instanceCount;
    public PhotoView photoView;
    public View fragmentView;
    /**
     * Arrives asynchronously through viewModel.result and is set only by onPictureLoaded while
     * still null, then cleared in onDetach. For this reason most methods null-check it before use.
     */
    public NumberFiller pictureView;
    public ImageView continueVideoIcon;
    public TextView continueText;
    public View frameView;
    public View goBackButton;
    public View replayButton;
    public PanelColorNumber colorNumberPanel;
    public ButtonHintTool hintButton;
    public ProgressBar progressBar;
    public TextView progressText;
    public ShimmerFrameLayout shimmerLayout;
    public View shimmerContent;
    public ViewAdBounce adBounceView;
    public ViewReward rewardView;
    public KonfettiView fireworksView;
    public View continueButton;
    public View shareContainer;
    public ViewShareLayout shareLayout;
    public AdSize bannerAdSize;
    /**
     * -1 means no hint count has been seen yet. onHintNumChanged uses it to tell the first
     * delivered value apart from later increases.
     */
    public int lastHintNum = -1;
    public View watermarkContainer;
    /**
     * Default id and source. onCreate replaces them, and position, whenever arguments are present.
     */
    public String pictureId = "5c9dbf0e396d4c5a4ea35f12";
    public String fromSource = "pages_latest";
    public int position = -1;
    public boolean showInterstitialOnStart = true;
    /**
     * Screen rectangle that the finished picture is animated into on the done scene. The top comes
     * from the go-back button's layout listener, the other sides from showDoneScene, and
     * animateToShareRect reads all four.
     */
    public Rect shareBounds = new Rect();
    public View scaleButton;
    public boolean soundEnabled = true;
    public boolean hapticEnabled = true;
    public boolean fireworksStarted;
    public ColoringViewModel viewModel;
    AdSettings remoteConfig;
    public ViewGroup loadingLayout;
    public Scene loadingScene;
    public ViewGroup sceneRoot;
    public TextView downloadProgressText;
    public ProgressBar downloadProgressBar;
    public Scene doneScene;
    public ViewGroup doneSceneLayout;
    public Scene coloringScene;
    public ViewGroup coloringLayout;
    public SavingDialog waitingDialogFragment;
    public View settingButton;
    /**
     * While true, neither onResume nor AdBounceResumeTask schedules the bouncing ad.
     */
    public boolean adBounceSuspended = false;
    public boolean pictureLoading = false;
    public ViewAdBounce.AdCallback adBounceCallback = new AdBounceCallback();
    public PhotoView.OnDisplayUpdateListener photoDisplayListener = new PhotoDisplayUpdateListener();
    public PanelColorNumber.ColorClickListener colorNumberListener = new ColorNumberClickListener();
    public PhotoGestureAdapter photoGestureListener = new PhotoGestureListener();
    public NumberFiller.NumberFillerListener coloringListener = new ColoringListener();
    /**
     * Decided each time the done scene is shown. onContinueClicked uses it to choose between the
     * reward path and simply leaving.
     */
    public boolean rewardAvailable = false;
    /**
     * Set when the hint count rises while the fragment is not resumed, so that onResume plays the
     * reward animation afterwards and clears the flag.
     */
    public boolean pendingHintRefresh;
    public View.OnClickListener clickListener = new ButtonClickHandler();
    /**
     * Becomes true once a back-stack pop succeeds, which turns every later finishColoring call
     * into a no-op.
     */
    public boolean exitHandled = false;
    RelativeLayout bannerContainer;
    boolean restoreFlag = false;
    public int hintCount = 0;
    public boolean interstitialShown = false;
    public Integer pendingNum = null;

    /**
     * Sizes the share box before fading to the done scene. Example: screen 1080x2000 px, top 300,
     * action section 400, so remainHeight is 1300. A ratio of 1.5 gives maxHeight min(1200, 1300)
     * = 1200. A share width of 900 gives height 1350, which is above 1200, so the width shrinks to
     * 800 and the box becomes left 140, right 940, bottom 1500. photoView must already hold a
     * drawable, since its intrinsic size is read.
     */
    private void showDoneScene() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        hintButton.setVisibility(View.GONE);
        replayButton.setVisibility(View.VISIBLE);
        watermarkContainer.setVisibility(viewModel.isWatermarkRemoved(pictureId) ? View.GONE : View.VISIBLE);
        if (adBounceView != null) {
            adBounceView.stop();
        }
        if (photoView != null) {
            photoView.setInteraction(false);
        }
        Drawable drawable = photoView.getDrawable();
        // Height over width of the picture drawable, so a 1000x1500 page gives 1.5.
        float ratioHW = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
        // shareBounds.top starts as the go-back button's bottom, written by onFrameLayoutChange. This
        // adds a margin to it, so a second call without a new layout adds the margin twice.
        // Pictures taller than wide (ratio above 1) get the small margin.
        shareBounds.top += ratioHW > 1.f ? getResources().getDimension(R.dimen.share_image_margin_top_small) : getResources().getDimension(R.dimen.share_image_margin_top_large);
        float shareWidth = getResources().getDimension(R.dimen.color_done_page_share_image_width);
        float shareHeight = shareWidth * ratioHW;
        // Space left under the box's top once the bottom action section is reserved.
        float remainHeight = DensityUtils.getScreenHeight(getActivity()) - shareBounds.top - getResources().getDimension(R.dimen.color_done_page_action_section_height);
        // Taller pictures may use up to 60% of the screen height, wider ones 55%, and neither may
        // exceed the remaining space.
        float maxHeight = ratioHW > 1.f ? DensityUtils.getScreenHeight(getActivity()) * 0.6f : DensityUtils.getScreenHeight(getActivity()) * 0.55f;
        if (maxHeight > remainHeight) {
            maxHeight = remainHeight;
        }
        // Only the width is reduced, keeping the aspect ratio, so the picture fits the height cap.
        if (shareHeight > maxHeight) {
            shareWidth = maxHeight / ratioHW;
        }
        // The box height is always maxHeight, even when the scaled picture would be shorter.
        shareBounds.bottom = (int) (shareBounds.top + maxHeight);
        // Centres the box horizontally on the screen.
        shareBounds.left = (int) ((DensityUtils.getScreenWidth(getActivity()) - shareWidth) / 2f);
        shareBounds.right = (int) (shareBounds.left + shareWidth);
        final float lineSize = getResources().getDimension(R.dimen.photo_frame_border_width);
        // The enter action runs after the done scene is attached. onShareRectReady then animates
        // the picture into shareBounds and checks for the rate dialog.
        doneScene.setEnterAction(new Runnable() {
            @Override
            public final void run() {
                onShareRectReady(lineSize);
            }
        });
        TransitionManager.go(doneScene, new Fade().setDuration(500L));
        // When remote config asks for a direct reward on continue and the host has a video ready,
        // the continue label becomes the reward offer, with the configured hint count formatted
        // into it. Otherwise the video icon is hidden and continue just leaves.
        if (RemoteConfigManager.getInstance().isRewardDirectOnContinue() && hostRewardReady()) {
            rewardAvailable = true;
            continueText.setText(String.format(getString(R.string.reward_confirm_dialog_title), RemoteConfigManager.getInstance().getRewardHintsCount()));
        } else {
            continueVideoIcon.setVisibility(View.GONE);
            rewardAvailable = false;
        }
    }


    /**
     * Called from onDestroy after the superclass call, so the host hears about the close once the
     * fragment is destroyed.
     */
    private void notifyHostDone() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) activity).onColoringPageClosed();
        }
    }

    /**
     * Returns bannerAdSize when it is set. Otherwise it computes an anchored adaptive banner size
     * from the screen width in dp, without storing it. Example: 1080 px at density 2.625 is 411.4
     * dp, passed as 411.
     */
    private AdSize getBannerAdSize() {
        if (bannerAdSize != null) {
            return bannerAdSize;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) widthDp);
    }

    /**
     * Height in dp of the adaptive banner. There is no null check, so an attached activity is
     * required.
     */
    private int getBannerHeightDp() {
        return getBannerAdSize().getHeight();
    }

    /**
     * The Rect holds inset sizes, not coordinates: 16 dp left and right, and 60 dp plus the host's
     * top inset at the top. The bottom is getBannerHeightDp() + 128 dp, so a value of 50 at density
     * 3.0 gives (50 + 128) x 3 = 534 px. An attached activity is required, since getBannerAdSize
     * returns null without one.
     */
    private Rect getPhotoInsets() {
        RemoteConfigManager.getInstance().getBannerOnColorLiveData().getValue().booleanValue();
        int bottom = DensityUtils.dpToPx(getContext(), getBannerHeightDp() + 128);
        int top = DensityUtils.dpToPx(getContext(), 60.0F);
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivityCallbacks) {
            // A null inset rect from the host leaves the top at the plain 60 dp.
            Rect marginRect = ((HostActivityCallbacks) activity).getContentInsets();
            if (marginRect != null) {
                top += marginRect.top;
            }
        }
        int padding = DensityUtils.dpToPx(getContext(), 16.0F);
        return new Rect(padding, top, padding, bottom);
    }


    /**
     * Passes the picture id and watermark state to the share layout. Saving then drives the
     * waiting dialog through ShareImageCallback, and sharing reports through ShareAdCallback.
     */
    private void setupShareLayout() {
        shareLayout.setImageInfo(pictureId, viewModel.isWatermarkRemoved(pictureId));
        shareLayout.setSaveImgCallback(new ShareImageCallback());
        shareLayout.setShareImgCallback(new ShareAdCallback());
    }

    /**
     * Turns the watermark dialog into a loading state (watch button hidden, texts replaced,
     * spinner shown) and asks RewardedAdManager to show the rewarded ad, passing the dialog along.
     * The close callback calls onRewarded, which in the SHARING state hides the watermark.
     */
    private void showVideoLoading(View watchVideoAdsBtn , TextView txtTitle, TextView txtDes , ProgressBar pb , Dialog dialog, View v) {
        watchVideoAdsBtn.setVisibility(View.GONE);
        txtTitle.setText("Video is Loading...");
        txtDes.setText("Please Wait Until Video can loaded !!");
        pb.setVisibility(View.VISIBLE);

            RewardedAdManager.getInstance().showRewardedAd(getActivity(), dialog, new RewardedAdManager.RewardCloseListener() {
                            @Override
                            public void onClosed() {
                                Log.e("Rewarded_Video", "Close RewardedVideo");
                                onRewarded();
                            }
                        });
            }


    /**
     * The argument keys written here are the same keys onCreate reads back, including the
     * interstitial flag that defaults to true there.
     */
    public static ColoringFragment newInstance(String gid, String resKey, int pageIndex, boolean showInterstitialOnStart) {
        ColoringFragment fragment = new ColoringFragment();
        Bundle args = new Bundle();
        args.putString("id", gid);
        args.putString("from", resKey);
        args.putInt("position", pageIndex);
        args.putBoolean("show_interstitial_on_start", showInterstitialOnStart);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Same check as hostRewardReady: false with no activity or a host that does not implement
     * HostActivityCallbacks.
     */
    private boolean isRewardReady() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HostActivityCallbacks) {
            HostActivityCallbacks callbacks = (HostActivityCallbacks) activity;
            return callbacks.isRewardVideoReady();
        }
        return false;
    }



    /**
     * viewModel.hintCount is written one lower, with no floor at zero. A null count throws when unboxed.
     */
    private void consumeHintCoin() {
        viewModel.hintCount.postValue(viewModel.hintCount.getValue() - 1);
        viewModel.getEventStats().preloadStats(pictureId, fromSource, position);
    }


    /**
     * Code 1 is the only value onContinueClicked passes. It pops the page through finishColoring,
     * and 400 ms later RewardResumeTask requests the reward video. The activity is captured before
     * the pop, so the request still has one after the fragment detaches. Any other code falls back
     * to onBackPressed.
     */
    private void handleRewardResult(int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (resultCode == 1) {
            pictureLoading = false;
            finishColoring(false);
            photoView.postDelayed(new RewardResumeTask(activity), 400L);
        } else {
            onBackPressed();
        }
    }

    /**
     * A null argument falls back to getActivity(). Without a HostActivityCallbacks host nothing
     * happens, and the host's shouldShowInterstitial decides whether the delayed task is posted.
     */
    private void tryShowInterstitial(Activity activity) {
        if (activity == null) {
            activity = getActivity();
        }
        if (activity == null || !(activity instanceof HostActivityCallbacks)) {
            return;
        }
        HostActivityCallbacks callbacks = (HostActivityCallbacks) activity;
        if (callbacks.shouldShowInterstitial()) {
            sceneRoot.postDelayed(new NoOpTask(callbacks), 400L);
        }
    }

    /**
     * Pushes the go-back, setting and hint buttons down by the host's top inset. It runs once, at
     * the end of onViewCreated; a second call would add the inset again. Params that are not
     * margin params, or a null inset rect, throw inside the try and are only printed.
     */
    private void adjustTopMargins() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof HostActivityCallbacks)) {
            return;
        }

        HostActivityCallbacks callbacks = (HostActivityCallbacks) activity;
        Rect insetRect = callbacks.getContentInsets();

        try {
            if (goBackButton != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) goBackButton.getLayoutParams();
                params.topMargin += insetRect.top;
                goBackButton.setLayoutParams(params);
            }
            if (settingButton != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) settingButton.getLayoutParams();
                params.topMargin += insetRect.top;
                settingButton.setLayoutParams(params);
            }
            if (hintButton != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) hintButton.getLayoutParams();
                params.topMargin += insetRect.top;
                hintButton.setLayoutParams(params);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Logs the colouring start, makes the enter action resume the bouncing ad, enables touch and
     * moves to the coloring scene. The panel's progress list and the progress bar are then synced
     * with the picture, if one is loaded.
     */
    private void showColoringScene() {
        if (viewModel != null) {
            viewModel.getEventStats().trackColorStart(pictureId, fromSource, position);
        }
        coloringScene.setEnterAction(new AdBounceResumeTask());
        if (photoView != null) {
            photoView.setInteraction(true);
        }
        TransitionManager.go(coloringScene, new AutoTransition());
        if (colorNumberPanel != null && pictureView != null) {
            colorNumberPanel.setProgressList(pictureView.getUnfinishedProgress());
        }
        if (progressBar != null && progressText != null && pictureView != null) {
            updateProgress();
        }
    }

    private void notifyHostShown() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) activity).onColoringPageShown();
        }
    }




    private void showLoadingScene() {
        TransitionManager.go(loadingScene, new AutoTransition());
    }

    /**
     * Does nothing when no waiting dialog was ever created. Request code 2 is the save path: after
     * 800 ms onSaveResult dismisses the dialog and toasts the result. Other codes only dismiss it,
     * after 500 ms.
     */
    public void onShareResult(int requestCode, boolean success) {
        if (waitingDialogFragment == null) {
        } else {
            if (requestCode == 2) {
                photoView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        onSaveResult(success);
                    }
                }, 800L);
            } else {
                photoView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        hideWaitingDialog();
                    }
                }, 500L);
            }
        }
    }

    /**
     * True only when an attached host implements HostActivityCallbacks and reports a ready reward
     * video.
     */
    public boolean hostRewardReady() {
        FragmentActivity activity = getActivity();
        return activity != null && activity instanceof HostActivityCallbacks && ((HostActivityCallbacks) activity).isRewardVideoReady();
    }

    public void preloadAds() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) activity).preloadAds();
        }
    }

    /**
     * An unknown pattern name, or a picture not yet loaded, leaves the pattern unchanged;
     * onPictureLoaded applies the current pattern itself.
     */
    public void applyHintPattern(String patternName) {
        MarkerStyle color = MarkerStyle.findByName(patternName);
        if (color != null && pictureView != null) {
            pictureView.setPattern(color.getBitmap());
        }
    }

    /**
     * Stores every count in preferences first. On the first value (lastHintNum -1) it only
     * refreshes the button text. Later, a rise such as 3 to 5 plays the reward animation, unless
     * the page is SHARING, and defers it to onResume when not resumed. The text is then refreshed
     * by the button's anim-done listener. An equal or lower value, such as 5 to 4, refreshes the
     * text at once.
     */
    public void onHintNumChanged(Integer num) {
        AppPrefs.setColorNumberRemindNumber(getContext().getApplicationContext(), num);
        Log.e("MY_HINT", "mLastHintNums " + lastHintNum);
        if (lastHintNum != -1) {
            Log.e("MY_HINT", "mLastHintNums after if = " + lastHintNum);
            Log.e("MY_HINT", "num.intValue() = " + num.intValue());
            boolean hasIncreased = num.intValue() > lastHintNum;
            // Recorded before branching, so a deferred animation still compares the next value
            // against the new count.
            lastHintNum = num;
            if (!hasIncreased) {
                hintButton.updateHintText();
                Log.e("MY_HINT", "nbuttonHintTool.updateHintText() z= " + hasIncreased);
            } else if (ColoringViewModel.ProcessState.SHARING != viewModel.state.getValue()) {
                Log.e("MY_HINT", "Else if call " + hasIncreased);
                if (Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
                    rewardView.showReward();
                } else {
                    pendingHintRefresh = true;
                }
            }
            Log.e("MY_HINT", "****************");
            return;
        } else {
            Log.e("MY_HINT", "mLastHintNums == -1 true" + lastHintNum);
            hintButton.updateHintText();
            lastHintNum = num;
            Log.e("MY_HINT", "mLastHintNums after update " + lastHintNum);
        }
    }



    /**
     * Zero and negative numbers are ignored. This is the last step of the loop panel click,
     * NumberFiller.selectNumber, onNumberSelected, selectedNumber, and then the panel highlight.
     */
    public void onSelectedColor(Integer number) {
        if (number > 0 && colorNumberPanel != null) {
            colorNumberPanel.selectColor(number);
        }
    }

    /**
     * PENDING_EXIT and any other state change no scene.
     */
    public void onStateChanged(ColoringViewModel.ProcessState state) {
        if (ColoringViewModel.ProcessState.LOADING == state) {
            showLoadingScene();
        } else if (ColoringViewModel.ProcessState.COLORING == state) {
            showColoringScene();
        } else if (ColoringViewModel.ProcessState.SHARING == state) {
            showDoneScene();
        } else if (ColoringViewModel.ProcessState.PENDING_EXIT != state) {
        }
    }

    /**
     * Only the first non-null result is accepted. The NumberFiller becomes the photo view's
     * drawable, and it gets the current hint pattern, auto-advance, blink and grid values read
     * straight from the view model. Later changes to those values arrive through the separate
     * observers.
     */
    public void onPictureLoaded(NumberFiller view) {
        if (view != null && pictureView == null) {
            pictureLoading = true;
            pictureView = view;
            MarkerStyle color = MarkerStyle.findByName(viewModel.getHintPattern().getValue());
            if (color != null) {
                view.setPattern(color.getBitmap());
            }
            photoView.setImageDrawable(view);
            pictureView.setListener(coloringListener);
            view.setAutoAdvance(viewModel.getAppSettings().getAutoNextEnabled().getValue());
            view.setBlinkEnabled(viewModel.getAppSettings().getHintBlinkEnabled().getValue());
            view.setSharePerStep(viewModel.gridSize.getValue());
        }
    }

    /**
     * A null message is ignored. Any other error is shown, and ToastDismissTask is posted 200 ms
     * later with this fragment.
     */
    public void onToast(String message) {
        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            pictureLoading = false;
            photoView.postDelayed(new ToastDismissTask(this), 200L);
        }
    }

    /**
     * Updates are acted on only while the state is LOADING. RUNNING progress is cut to an int with
     * a floor of 5, so 2.7 shows 5% and 42.9 shows 42%, animated on API 24 and up. COMPLETE opens
     * the session unless a result already exists. FAIL toasts and leaves through onDownloadFailed
     * 200 ms later.
     */
    public void onDownloadProgress(DownloadManager.DownloadState state) {
        if (viewModel.state.getValue() == ColoringViewModel.ProcessState.LOADING && state != null) {
            if (state.getStatus() == DownloadManager.DownloadStatus.RUNNING) {
                Log.e("ColoringFragment", "DownloadManager.DownloadStatus.RUNNING " + DownloadManager.DownloadStatus.RUNNING);
                int progress = (int) state.getProgress();
                if (progress < 5) {
                    progress = 5;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    downloadProgressBar.setProgress(progress, true);
                } else {
                    downloadProgressBar.setProgress(progress);
                }
                downloadProgressText.setText(String.format("%d%%", progress));
                return;
            }
            if (state.getStatus() == DownloadManager.DownloadStatus.COMPLETE) {
                Log.e("ColoringFragment", "DownloadManager.DownloadStatus.COMPLETE " + DownloadManager.DownloadStatus.COMPLETE);
                if (viewModel.result.getValue() == null) {
                    viewModel.openSession(getContext().getApplicationContext(), pictureId);
                    return;
                }
                return;
            }
            if (state.getStatus() == DownloadManager.DownloadStatus.FAIL) {
                Log.e("ColoringFragment", "DownloadManager.DownloadStatus.FAIL " + DownloadManager.DownloadStatus.FAIL);
                pictureLoading = false;
                Toast.makeText(getContext(), R.string.download_fail, Toast.LENGTH_SHORT).show();
                photoView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        onDownloadFailed();
                    }
                }, 200L);
            }
        }
    }

    /**
     * Ignored before the picture arrives; onPictureLoaded reads the current setting itself, and
     * the same holds for setAutoNextEnabled.
     */
    public void setBlinkEnabled(Boolean enabled) {
        if (pictureView != null) {
            pictureView.setBlinkEnabled(enabled);
        }
    }

    public void setAutoNextEnabled(Boolean enabled) {
        if (pictureView != null) {
            pictureView.setAutoAdvance(enabled);
        }
    }

    /**
     * Read by ColoringListener before each haptic pulse in onProgress and onRefresh.
     */
    public void setHapticEnabled(Boolean enabled) {
        hapticEnabled = enabled;
    }

    public void setSoundEnabled(Boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Only the go-back button's bottom is kept, and showDoneScene builds the share box below it.
     */
    public void onFrameLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        shareBounds.top = bottom;
    }

    /**
     * Called when the hint button's reward animation ends, so a raised count shows only after the
     * animation.
     */
    public void refreshHint() {
        hintButton.updateHintText();
    }

    /**
     * A failed download leaves the page the same way as any other exit, through finishColoring.
     */
    public void onDownloadFailed() {
        finishColoring(false);
    }

    /**
     * Only a completed picture can trigger the rate dialog. The decision is kept in
     * viewModel.showRating. Request code 100 is the one onActivityResult keeps from the superclass.
     * Returns true only when the dialog was shown.
     */
    public boolean tryShowColorDoneAd() {
        if (viewModel != null && pictureView != null && pictureView.isCompleted()) {
            viewModel.showRating = AppRatingManager.getInstance(getContext()).shouldShowRating();
            if (viewModel.showRating) {
                pictureLoading = false;
                RateUsDialogFragment.newInstance("color_done").showRateDialog(this, 100, getFragmentManager());
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the photo view for the matrix that fits the drawable into shareBounds and animates to
     * it. ShareRectCallback receives this fragment and the frame border width.
     */
    public void animateToShareRect(float borderWidth) {
        if (photoView != null) {
            photoView.animateToMatrix(photoView.getDrawableMatrix(new RectF(shareBounds.left, shareBounds.top, shareBounds.right, shareBounds.bottom)), new ShareRectCallback(this, borderWidth));
        }
    }

    /**
     * Reuses a SavingDialog already attached under its tag, or creates one, and stores it for
     * hideWaitingDialog and onSaveResult. The dialog is shown 100 ms later by
     * ShowWaitingDialogTask. Type 2 is the save flow.
     */
    public void showWaitingDialog(int waitingType) {
        SavingDialog waitingFragment = (SavingDialog) getChildFragmentManager().findFragmentByTag(SavingDialog.TAG);
        if (waitingFragment == null) {
            waitingFragment = new SavingDialog();
        }
        waitingDialogFragment = waitingFragment;
        Bundle args = new Bundle();
        args.putInt("waiting_type", waitingType);
        waitingDialogFragment.setArguments(args);
        photoView.postDelayed(new ShowWaitingDialogTask(), 100L);
    }

    /**
     * Needs waitingDialogFragment to have been set by showWaitingDialog.
     */
    public void hideWaitingDialog() {
        waitingDialogFragment.dismiss();
    }

    /**
     * With no activity attached, neither the dismiss nor the toast happens.
     */
    public void onSaveResult(boolean success) {
        if (getActivity() == null) {
        } else {
            waitingDialogFragment.dismiss();
            ToastUtil.showShortToastRes(getContext(), success ? R.string.save_img_success : R.string.save_img_failed);
        }
    }

    /**
     * Two delayed steps: after 200 ms the picture animates into the share box, and after 500 ms
     * tryShowColorDoneAd may open the rate dialog.
     */
    public void onShareRectReady(float lineSize) {
        photoView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                animateToShareRect(lineSize);
            }
        }, 200L);
        if (pictureView != null) {
            //check da hoan thanh chua
            pictureView.isCompleted();
        }
        photoView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                tryShowColorDoneAd();
            }
        }, 500L);
    }


    /**
     * The first press sets viewModel.paused, and any later press just goes back. On the first
     * press, rewardAvailable (set by showDoneScene) sends it through handleRewardResult(1), which
     * leaves and then requests the reward video; otherwise it goes back.
     */
    public void onContinueClicked(View v) {
        if (viewModel.paused) {
            onBackPressed();
            return;
        }
        viewModel.paused = true;
        isRewardReady();
        RemoteConfigManager.getInstance().isRewardRemindOnContinue();
        if (rewardAvailable) {
            handleRewardResult(1, null);
        } else {
            onBackPressed();
        }
    }

    public void onGoBackClicked(View v) {
        onBackPressed();
    }


    /**
     * Centres the view on the next uncoloured point, plays the hint sound, then takes one hint
     * from the button and one from viewModel.hintCount. When every number is coloured, only a
     * toast is shown and no hint is spent.
     */
    public void onHintClicked(View v) {
        if (pictureView != null && photoView != null) {
            PointF point = pictureView.getNextUncoloredPoint();
            if (point == null) {
                ToastUtil.showShortToastRes(getContext(), R.string.tip_number_has_colored);
            } else {
                photoView.animateCenterTo(point.x, point.y);
                SoundPlayer.getInstance(getActivity()).play("color_hint");
                this.hintButton.consumeHint();
                consumeHintCoin();
            }
        }

    }

    public void onReplayClicked(View v) {
        if (pictureView != null) {
            pictureView.startShare();
        }
    }

    /**
     * Animates back to the base zoom with no completion callback.
     */
    public void onScaleClicked(View v) {
        if (photoView != null) {
            photoView.animateToBaseMatrix(null);
        }
    }
    public void onSettingClicked(View v) {
        SettingDialog.newInstance().show(getChildFragmentManager(), "dialog_setting");
    }

    /**
     * Runs once per fragment, guarded by fireworksStarted. Two emitters share one config: the left
     * one sits at x 0 firing at -45 degrees, the right one at x 1 firing at 225, both 30% down the
     * view.
     */
    public void showFireworks() {
        if (!fireworksStarted) {
            fireworksStarted = true;
            if (fireworksView != null) {
                fireworksView.setVisibility(View.VISIBLE);
            }
            // Each emitter runs 3 s at 25 pieces per second, about 75 pieces per side.
            EmitterConfig emitterConfig = new Emitter(3L, TimeUnit.SECONDS).perSecond(25);
            int[] colors = {16572810, 16740973, 16003181, 11832815};
            ConfettiBuilder leftBuilder = new ConfettiBuilder(emitterConfig);
            leftBuilder.setAngle(-45);
            leftBuilder.setSpeed(30);
            leftBuilder.setColors(Arrays.asList(colors[0], colors[1], colors[2], colors[3]));
            leftBuilder.setSizeRange(10.0f, 30.0f);
            leftBuilder.setPosition(new Position.Relative(0.0d, 0.3d));
            ConfettiBuilder rightBuilder = new ConfettiBuilder(emitterConfig);
            rightBuilder.setAngle(225);
            rightBuilder.setSpeed(30);
            rightBuilder.setColors(Arrays.asList(colors[0], colors[1], colors[2], colors[3]));
            rightBuilder.setSizeRange(10.0f, 30.0f);
            rightBuilder.setPosition(new Position.Relative(1.0d, 0.3d));
            fireworksView.start(leftBuilder.build(), rightBuilder.build());
        }
    }

    /**
     * Returns false when there is no HostActivityCallbacks host or no ready video. Otherwise it
     * sets viewModel.hasResult, logs the ad session and click with the entry point, and asks the
     * host to show the video.
     */
    public boolean requestRewardVideo(Activity activity, String entrypoint) {
        if (activity == null) {
            activity = getActivity();
        }
        if (activity == null || !(activity instanceof HostActivityCallbacks)) {
            return false;
        }
        HostActivityCallbacks callbacks = (HostActivityCallbacks) activity;
        if (!callbacks.isRewardVideoReady()) {
            return false;
        }
        if (viewModel != null) {
            viewModel.hasResult = true;
        }
        EventTracker.getInstance().startAdSession(pictureId, fromSource, position, "reward", entrypoint);
        AdAnalytics.getInstance().logAdClick("reward", entrypoint, entrypoint);
        callbacks.showRewardVideo(entrypoint);
        return true;
    }

    /**
     * Asks the host to preload ads, then tells it the page was created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getActivity() instanceof HostActivityCallbacks) {
            HostActivityCallbacks activity = (HostActivityCallbacks) getActivity();
            activity.preloadAds();
            activity.onColoringPageCreated();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The exit path runs after the interstitial is dismissed when AD_TYPE_KEY is stored as "0",
     * and at once for any other value.
     */
    @Override
    public boolean onBackPressed() {
        String isShowAdsInter = remoteConfig.getStoredString(AdSettings.AD_TYPE_KEY);
        InterstitialAdManager.AdDismissListener exitListener =
                    new InterstitialAdManager.AdDismissListener() {
                        @Override
                        public void onDismissed() {
                            viewModel.state.setValue(ColoringViewModel.ProcessState.PENDING_EXIT);
                            if (pictureView != null && !pictureView.isSaved()) {
                                pictureView.saveWork(null);
                                return;
                            } else {
                                finishColoring(true);
                            }
                        }
                    };
        if (isShowAdsInter.equalsIgnoreCase("0")) {
            InterstitialAdManager.getInstance().showAd(getActivity(), exitListener);
        } else {
            exitListener.onDismissed();
        }
        return getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
    }

    /**
     * Reads the arguments, then asks Glide to free its memory caches and bitmap pool. The
     * ColoringViewModel is scoped to this fragment, and share-after-save is turned on for large
     * screens.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        instanceCount ++;
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pictureId = getArguments().getString("id");
            fromSource = getArguments().getString("from");
            position = getArguments().getInt("position");
            showInterstitialOnStart = getArguments().getBoolean("show_interstitial_on_start", true);
        }
        com.bumptech.glide.Glide.get(getActivity().getApplicationContext()).onLowMemory();
        viewModel = ViewModelProviders.of(this).get(ColoringViewModel.class);
        viewModel.setShareAfterSave(DensityUtils.isLargeScreen(getActivity()));
    }

    /**
     * The three scene layouts are inflated without being attached; only the page layout is
     * returned. onViewCreated later wraps them in Scenes rooted at sceneRoot.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        doneSceneLayout = (ViewGroup) inflater.inflate(R.layout.scene_coloring_done, container, false);
        coloringLayout = (ViewGroup) inflater.inflate(R.layout.scene_coloring_view, container, false);
        loadingLayout = (ViewGroup) inflater.inflate(R.layout.scene_coloring_loading, container, false);
        return inflater.inflate(R.layout.fragment_coloring_page, container, false);
    }


    /**
     * Records the final progress and closes the colouring session before the superclass call; the
     * host is told afterwards.
     */
    @Override
    public void onDestroy() {
        if (pictureView != null) {
            EventTracker.getInstance().updateProgress(pictureView.getProgress(), pictureId);
        }
        EventTracker.getInstance().finishColorSession(pictureId);
        super.onDestroy();
        notifyHostDone();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Drops the picture and gives the photo view an empty BitmapDrawable, so it no longer holds
     * the NumberFiller. The panel and ad-bounce callbacks are cleared as well.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        pictureView = null;
        if (photoView != null) {
            photoView.setImageDrawable(new BitmapDrawable(getResources()));
        }
        if (colorNumberPanel != null) {
            colorNumberPanel.setClickListener(null);
        }
        if (adBounceView != null) {
            adBounceView.setCallback(null);
        }
    }

    /**
     * Touches the session, stops the bouncing ad and saves the picture when it has been coloured,
     * so leaving the screen keeps the work.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventTracker.getInstance().touchColorSession(pictureId);
        if (adBounceView != null) {
            adBounceView.stop();
        }
        if (pictureView != null && pictureView.hasColored) {
            pictureView.saveWork(null);
        }
    }

    /**
     * Ends the colouring session, plays a reward animation deferred by onHintNumChanged, and
     * restarts the bouncing ad only when the page is COLORING and the ad is not suspended.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventTracker.getInstance().endColorSession(pictureId);
        if (pendingHintRefresh) {
            rewardView.showReward();
            pendingHintRefresh = false;
        }
        if (adBounceView != null && !adBounceSuspended) {
            if (viewModel != null && viewModel.state.getValue() == ColoringViewModel.ProcessState.COLORING) {
                adBounceView.scheduleAd();
            }
        }
    }

    /**
     * In COLORING, the reward hint count is added, e.g. 2 + 3 = 5, and the hintCount observer then
     * plays the reward animation. In SHARING, the watermark is marked removed for this picture and
     * hidden on screen and in the share layout. Any other state, or no view model, returns false.
     */
    @Override
    public boolean onRewarded() {
        if (viewModel == null) {
            return false;
        }
        if (viewModel.state.getValue() == ColoringViewModel.ProcessState.COLORING) {
            int rewardHint = RemoteConfigManager.getInstance().getRewardHintsCount();
            viewModel.hintCount.postValue(viewModel.hintCount.getValue() + rewardHint);

            return true;
        }
        if (viewModel.state.getValue() != ColoringViewModel.ProcessState.SHARING) {
            return false;
        }
        viewModel.markWatermarkRemoved(pictureId);
        watermarkContainer.setVisibility(View.GONE);
        if (shareLayout != null) {
            shareLayout.setWatermarkHidden(true);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Binds views, builds the three Scenes, wires listeners, starts loading the picture and then
     * registers observers. Observer callbacks can touch any bound view, so the binding comes
     * first, and margins are adjusted last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentView = view;
        sceneRoot = view.findViewById(R.id.coloring_scene_root);
        photoView = view.findViewById(R.id.coloring_photo_view);
        shimmerLayout = view.findViewById(R.id.shimmer_fl);
        shimmerContent = view.findViewById(R.id.shimmer_content);
        frameView = view.findViewById(R.id.photo_frame);
        watermarkContainer = view.findViewById(R.id.watermark_container_cl);
        watermarkContainer.setOnClickListener(clickListener);
        photoView.setPhotoViewGestureListener(photoGestureListener);
        photoView.setDisplayUpdateListener(photoDisplayListener);
        photoView.setInteraction(false);
        // Needs an attached activity, since the bottom inset depends on the banner size.
        Rect insets = getPhotoInsets();
        photoView.setInset(insets);
        doneScene = new Scene(sceneRoot, doneSceneLayout);
        coloringScene = new Scene(sceneRoot, coloringLayout);
        loadingScene = new Scene(sceneRoot, loadingLayout);
        downloadProgressBar = loadingLayout.findViewById(R.id.download_progress_bar);
        downloadProgressText = loadingLayout.findViewById(R.id.download_progress_tv);
        goBackButton = view.findViewById(R.id.coloring_btn_go_back);
        replayButton = view.findViewById(R.id.replay_iv);
        progressBar = coloringLayout.findViewById(R.id.progress_pb);
        progressText = coloringLayout.findViewById(R.id.progress_tv);
        scaleButton = coloringLayout.findViewById(R.id.coloring_btn_scale);
        // Hidden until PhotoDisplayUpdateListener sees enough zoom.
        scaleButton.setVisibility(View.GONE);
        hintButton = coloringLayout.findViewById(R.id.coloring_btn_hint);
        hintButton.setOnRewardAnimDoneListener(new ButtonHintTool.OnRewardAnimDoneListener() {
            @Override
            public final void onDone() {
                Log.e("MY_HINT", "Call updateHintText ");
                refreshHint();
            }
        });
        settingButton = coloringLayout.findViewById(R.id.coloring_btn_setting);
        adBounceView = coloringLayout.findViewById(R.id.ad_bounce_view);
        adBounceView.setCallback(adBounceCallback);
        rewardView = coloringLayout.findViewById(R.id.reward_view);
        // The reward animation flies to the hint button, and the button is told when it ends.
        rewardView.setDestView(hintButton);
        rewardView.setOnAnimEndCallback(hintButton);
        remoteConfig = new AdSettings(getActivity());
        bannerContainer = view.findViewById(R.id.banner_container);
        remoteConfig.getStoredString(AdSettings.NATIVE_ID_KEY).equals("0");
        continueButton = doneSceneLayout.findViewById(R.id.coloring_btn_continue);
        continueText = doneSceneLayout.findViewById(R.id.continue_tv);
        continueVideoIcon = doneSceneLayout.findViewById(R.id.continue_video_iv);
        shareContainer = doneSceneLayout.findViewById(R.id.share_container);
        shareLayout = doneSceneLayout.findViewById(R.id.coloring_share_container);
        setupShareLayout();
        // Feeds shareBounds.top on every layout pass of the go-back button.
        goBackButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                onFrameLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
        });
        fireworksView = doneSceneLayout.findViewById(R.id.color_done_fireworks);
        goBackButton.setOnClickListener(clickListener);
        replayButton.setOnClickListener(clickListener);
        hintButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        settingButton.setOnClickListener(clickListener);
        colorNumberPanel = coloringLayout.findViewById(R.id.coloring_color_number_panel);
        colorNumberPanel.setClickListener(colorNumberListener);
        notifyHostShown();
        // A picture without its local files is loaded, and its download progress goes to
        // onDownloadProgress. Otherwise the session opens directly, unless a result is
        // already loaded.
        if (!viewModel.hasLocalFiles(pictureId)) {
            viewModel.loadPage(pictureId);
            if (viewModel.observeDownload(pictureId) != null) {
                viewModel.observeDownload(pictureId).observe(getViewLifecycleOwner(), new Observer<DownloadManager.DownloadState>() {
                    public void onChanged(DownloadManager.DownloadState state) {
                        onDownloadProgress(state);
                    }
                });
            }
        } else if (viewModel.result.getValue() == null) {
            viewModel.openSession(getContext().getApplicationContext(), pictureId);
        }
        viewModel.errorMessage.observe(getViewLifecycleOwner(), new Observer<String>() {
            public void onChanged(String message) {
                onToast(message);
            }
        });
        // Delivers the NumberFiller once the view model has built it, whether from openSession
        // here or after a completed download.
        viewModel.result.observe(getViewLifecycleOwner(), new Observer<NumberFiller>() {
            public void onChanged(NumberFiller view) {
                onPictureLoaded(view);
            }
        });
        // LiveData delivers an already set state once the view lifecycle starts, so the matching
        // scene is shown on recreation as well.
        viewModel.state.observe(getViewLifecycleOwner(), new Observer<ColoringViewModel.ProcessState>() {
            public void onChanged(ColoringViewModel.ProcessState state) {
                onStateChanged(state);
            }
        });
        viewModel.selectedNumber.observe(getViewLifecycleOwner(), new Observer<Integer>() {
            public void onChanged(Integer number) {
                onSelectedColor(number);
            }
        });
        // Each change goes through onHintNumChanged, including postValue updates from
        // consumeHintCoin and onRewarded.
        viewModel.hintCount.observe(getViewLifecycleOwner(), new Observer<Integer>() {
            public void onChanged(Integer num) {
                onHintNumChanged(num);
            }
        });
        viewModel.gridSize.observe(getViewLifecycleOwner(), new GridSizeObserver());
        viewModel.getHintPattern().observe(getViewLifecycleOwner(), new Observer<String>() {
            public void onChanged(String patternName) {
                applyHintPattern(patternName);
            }
        });
        viewModel.getAppSettings().getSoundEnabled().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            public void onChanged(Boolean enabled) {
                setSoundEnabled(enabled);
            }
        });
        viewModel.getAppSettings().getVibrationEnabled().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            public void onChanged(Boolean enabled) {
                setHapticEnabled(enabled);
            }
        });
        viewModel.getAppSettings().getAutoNextEnabled().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            public void onChanged(Boolean enabled) {
                setAutoNextEnabled(enabled);
            }
        });
        viewModel.getAppSettings().getHintBlinkEnabled().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            public void onChanged(Boolean enabled) {
                setBlinkEnabled(enabled);
            }
        });
        adjustTopMargins();
    }

    /**
     * After a successful pop, later calls do nothing. The interstitial check runs on every call
     * that reaches the pop, even when the pop fails or there is no activity.
     */
    public void finishColoring(boolean force) {
        if (!exitHandled) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                exitHandled = FragmentUtils.popBackStackSafely(activity);
            }
            tryShowInterstitial(activity);
        }
    }

    /**
     * Shows the picture's integer progress on the bar and as text, so 42 reads 42%.
     */
    public void updateProgress() {
        if (pictureView != null) {
            progressBar.setProgress(pictureView.getProgress());
            progressText.setText(String.format("%d%%", pictureView.getProgress()));
        }
    }


    /**
     * A dialog that cannot be cancelled: the close icon dismisses it, and the watch button
     * switches it to loading and shows the rewarded ad. It is reached from the watermark click
     * when AD_TYPE_KEY is "0".
     */
    public void showWatermarkVideoDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
        dialog.setContentView(R.layout.video_ad_popup);
        dialog.setCancelable(false);
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Width is 90% of the visible window frame, so 1080 px gives 972. WRAP_CONTENT keeps the
        // height wrapping its content.
        dialog.getWindow().setLayout((int) (rect.width() * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView txtTitle = dialog.findViewById(R.id.TxtTitle1);
        TextView txtDes = dialog.findViewById(R.id.TxtDes);
        ProgressBar pb = dialog.findViewById(R.id.Loadingbar);
        txtDes.setText(getResources().getString(R.string.txt_remove_watermark));
        final View btnWatchVideoAds = dialog.findViewById(R.id.watch_video_ads_btn);
        dialog.findViewById(R.id.close_iv_vd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnWatchVideoAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColoringFragment.this.showVideoLoading(btnWatchVideoAds, txtTitle, txtDes, pb, dialog, v);
            }
        });
        dialog.show();
    }

    /**
     * Forwards each zoom or pan update from the photo view to the picture, and toggles the scale
     * button.
     */
    public class PhotoDisplayUpdateListener implements PhotoView.OnDisplayUpdateListener {
        PhotoDisplayUpdateListener() {
        }

        /**
         * The scale button shows only when scale / minScale exceeds 1.1. So 2.4 / 2.0 = 1.2 shows
         * it, and 2.2 / 2.0 = 1.1 does not.
         */
        @Override
        public void onUpdate(PhotoView view, float scale, RectF viewport, float minScale, float maxScale) {
            if (pictureView != null) {
                pictureView.setViewport(scale, viewport, minScale, maxScale);
                if (scaleButton != null) {
                    scaleButton.setVisibility(scale / minScale > 1.1f ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Panel clicks go to the picture first; the panel highlight follows through onNumberSelected
     * and selectedNumber.
     */
    public class ColorNumberClickListener implements PanelColorNumber.ColorClickListener {
        ColorNumberClickListener() {
        }

        @Override
        public void onColorClick(int number) {
            if (pictureView != null) {
                pictureView.selectNumber(number);
            }
        }
    }

    /**
     * Touch points in image coordinates are truncated to ints and mapped to the picture's map
     * coordinates. A long tap highlights the number there, and a single tap fills it. Before the
     * picture loads, a long tap returns false and a single tap does nothing.
     */
    public class PhotoGestureListener extends PhotoGestureAdapter {
        PhotoGestureListener() {
        }

        @Override
        public boolean onLongTap(float imgX, float imgY, float x, float y) {
            if (pictureView == null) {
                return false;
            }
            // toMapCoords returns x at index 0 and y at index 1.
            int[] mapCoords = pictureView.toMapCoords((int) imgX, (int) imgY);
            pictureView.highlightNumberAt(mapCoords[0], mapCoords[1]);
            return true;
        }

        @Override
        public void onSingleTap(float imgX, float imgY, float x, float y) {
            if (pictureView != null) {
                int[] mapCoords = pictureView.toMapCoords((int) imgX, (int) imgY);
                pictureView.fillAt(mapCoords[0], mapCoords[1]);
            }
        }

    }

    public class ColoringListener implements NumberFiller.NumberFillerListener {
        ColoringListener() {
        }

        @Override
        public void onNumberFinished(NumberFiller view, int number) {
        }

        /**
         * performHapticFeedback asks for long-press feedback with the flag that ignores the
         * system haptic setting. The in-app hapticEnabled switch is the only gate.
         */
        @Override
        public void onProgress(NumberFiller view, int number, float area) {
            if (hapticEnabled) {
                photoView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            // Updates the panel's count for that number, then the overall progress bar and text.
            if (colorNumberPanel != null) {
                colorNumberPanel.onProgressUpdated(number);
            }
            updateProgress();
        }

        @Override
        public void onNoNumberSelected(NumberFiller view) {
            ToastUtil.showShortToastRes(getContext(), R.string.tip_pick_color_number);
        }

        @Override
        public void onItemFinished(NumberFiller view) {
        }

        @Override
        public void onComplete(NumberFiller view) {
        }

        @Override
        public void onShareBegin() {
        }

        @Override
        public void onShareFinished() {
        }

        @Override
        public void onAllFinished(NumberFiller view) {
            // Raises the stored count of finished pictures, then tracks the finish.
            AppPrefs.incrementColorDoneNums(getContext().getApplicationContext());
            if (viewModel != null) {
                viewModel.getEventStats().trackColorDone(pictureId, fromSource, position);
            }
        }

        @Override
        public void onNumberSelected(NumberFiller view, int number) {
            // setValue rather than postValue, so this must run on the main thread.
            viewModel.selectedNumber.setValue(number);
        }

        @Override
        public void onError(NumberFiller view, Exception ex, Error err) {
            // The exception message wins, then the error message, then "no msg".
            String msg = ex != null ? ex.getMessage() : err != null ? err.getMessage() : "no msg";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRefresh() {
            if (hapticEnabled) {
                photoView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }

        /**
         * Writes the process state only when it differs, since setValue notifies observers even
         * for an equal value and would replay the scene transition. COLORING is written with
         * setValue, while SHARING goes through viewModel.setState.
         */
        @Override
        public void onStateChanged(NumberFiller.FillerState state) {
            if (viewModel != null) {
                if (NumberFiller.FillerState.COLORING == state) {
                    if (viewModel.state.getValue() != ColoringViewModel.ProcessState.COLORING) {
                        viewModel.state.setValue(ColoringViewModel.ProcessState.COLORING);
                    }
                } else if (NumberFiller.FillerState.SHARING == state && viewModel.state.getValue() != ColoringViewModel.ProcessState.SHARING) {
                    viewModel.setState(ColoringViewModel.ProcessState.SHARING);
                }
            }
        }

        /**
         * Saves the progress. The callback completes the back-press exit when the state is
         * PENDING_EXIT.
         */
        @Override
        public void onSaved(NumberFiller view) {
            if (viewModel != null) {
                viewModel.saveProgress(view.getProgress(), new PageListManager.ValueCallback() {
                    @Override
                    public void onValue(Object object) {
                        if (viewModel != null && viewModel.state.getValue() == ColoringViewModel.ProcessState.PENDING_EXIT) {
                            finishColoring(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Drives the bouncing ad on the coloring scene.
     */
    public class AdBounceCallback implements ViewAdBounce.AdCallback {
        @Override
        public void onCycleFinished() {
        }

        public AdBounceCallback() {
        }

        @Override
        public boolean isAdReady() {
            // When no video is ready, ads are preloaded so a later check can succeed.
            boolean ready = hostRewardReady();
            if (!ready) {
                preloadAds();
            }
            return ready;
        }

        @Override
        public void onAdClicked() {
            if (hostRewardReady()) {
                // Clicks count only when a video is ready; the request uses the FLOATING placement
                // and logs the remind click.
                requestRewardVideo(null, AdPlacement.Reward.FLOATING);
                EventLogger.logEvent("floating_ad_remind", "click");
            }
        }
    }

    /**
     * Save flow of the share layout: start shows waiting dialog type 2, success logs and reports
     * code 2 as true, failure reports it as false, and a denied permission asks for
     * external-storage write with request code 12.
     */
    public class ShareImageCallback implements ViewShareLayout.SaveImgCallback {
        ShareImageCallback() {
        }

        @Override
        public void onSaveSuccess() {
            RemoteLogger.sendLog(new ModelBaseRemoteLog("save", pictureId, fromSource, position));
            AdAnalytics.getInstance().logPageSave(pictureId);
            onShareResult(2, true);
        }

        @Override
        public void onPermissionDenied() {
            PermissionUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 12);
        }

        @Override
        public void onSaveStart() {
            showWaitingDialog(2);
        }

        @Override
        public void onSaveFailed() {
            onShareResult(2, false);
        }
    }

    /**
     * Only a successful share records a page event.
     */
    public class ShareAdCallback implements ShareHelper.ShareCallback {
        @Override
        public void onStart() {
        }

        ShareAdCallback() {
        }

        @Override
        public void onSuccess() {
            AdAnalytics.getInstance().preparePageEvent(pictureId);
        }

        @Override
        public void onFailure() {
        }
    }

    public class NoOpTask implements Runnable {
        public final HostActivityCallbacks host;

        public NoOpTask(HostActivityCallbacks host) {
            this.host = host;
        }

        @Override
        public void run() {
        }
    }

    /**
     * The watermark opens the video dialog only when AD_TYPE_KEY is "0", and otherwise toasts that
     * no video is available. The other buttons go to their click handlers, and unknown ids are
     * ignored.
     */
    public class ButtonClickHandler implements View.OnClickListener {
        ButtonClickHandler() {
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.replay_iv) {
                onReplayClicked(v);
            } else if (viewId == R.id.watermark_container_cl) {
                if (remoteConfig.getStoredString(AdSettings.AD_TYPE_KEY).equalsIgnoreCase("0")) {
                    showWatermarkVideoDialog();
                } else {
                    ToastUtil.showShortToastRes(getContext(),R.string.reward_video_not_available);
                }
            } else {
                switch (viewId) {
                    case R.id.coloring_btn_continue:
                        onContinueClicked(v);
                         break;
                    case R.id.coloring_btn_go_back:
                        onGoBackClicked(v);
                         break;
                    case R.id.coloring_btn_hint:
                        onHintClicked(v);
                         break;
                    case R.id.coloring_btn_scale:
                        onScaleClicked(v);
                          break;
                    case R.id.coloring_btn_setting:
                        onSettingClicked(v);
                         break;
                    default:

                        break;
                }
            }
        }
    }

    /**
     * Later grid-size changes reach the picture here; the value at load time is applied by
     * onPictureLoaded.
     */
    public class GridSizeObserver implements Observer<Integer> {
        GridSizeObserver() {
        }

        @Override
        public void onChanged(Integer size) {
            if (pictureView != null) {
                pictureView.setSharePerStep(size);
            }
        }
    }

    /**
     * Runs as the coloring scene's enter action, so the bouncing ad starts only after the scene is
     * attached.
     */
    public class AdBounceResumeTask implements Runnable {
        AdBounceResumeTask() {
        }

        @Override
        public void run() {
            if (adBounceView != null && !adBounceSuspended) {
                adBounceView.scheduleAd();
            }
        }
    }

    /**
     * Holds the activity captured before the page was popped, and requests the reward video with
     * the CONTINUE placement.
     */
    public class RewardResumeTask implements Runnable {
        public RewardResumeTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            requestRewardVideo(activity, AdPlacement.Reward.CONTINUE);
        }

        public final Activity activity;
    }

    /**
     * Shows the dialog only while attached, under the tag showWaitingDialog looks up to reuse it.
     */
    public class ShowWaitingDialogTask implements Runnable {
        ShowWaitingDialogTask() {
        }

        @Override
        public void run() {
            if (getActivity() != null) {
                waitingDialogFragment.show(getChildFragmentManager(), SavingDialog.TAG);
            }
        }
    }
}
