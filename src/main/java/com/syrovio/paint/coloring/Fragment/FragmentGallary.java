/*
 * Shows one category's coloring pages in a two-column grid fed by a CategoryViewModel, and routes
 * each page tap to the coloring screen, a preview dialog or a rewarded-video prompt. The category
 * id is read from the arguments in onCreate, views are bound in onViewCreated and observers are
 * attached in onActivityCreated, so each step relies on the one before it. The pages, loading and
 * error LiveData streams all end in updateLoadingStatus, which picks between the spinner and the
 * network-failure panel. Navigation and ad calls go through the host activity when it implements
 * HostActivityCallbacks. ipendingUnlock and ipendingOpen carry a page across a reward: onRewarded
 * moves it from one to the other and onResume opens it.
 */
package com.syrovio.paint.coloring.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdSettings;
import decoration.SpacingItemDecoration;
import app.dialog.PreviewDialog;
import host.HostActivityCallbacks;
import app.pagelist.PageListManager;
import reward.BackAndRewardHandler;
import app.util.DensityUtils;
import app.util.EventTracker;
import app.util.LogHelper;
import app.util.RemoteConfigManager;
import app.util.ToastBuilder;
import app.viewmodel.CategoryViewModel;

import com.syrovio.paint.coloring.All_Adapter.AdapterPageList;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;
import com.github.ybq.android.spinkit.SpinKitView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

@Keep
public class FragmentGallary extends Fragment
        implements BackAndRewardHandler, PreviewDialog.OperationListener, AdapterPageList.OnItemClickListener {

    /**
     * Also passed as the placement tag to showRewardVideo and used as the log tag by
     * RewardedVideoCloseListener.
     */
    public static final String TAG = "LibraryFragment";

    /**
     * These view fields stay null until onViewCreated binds them, so the observer callbacks below
     * depend on running after that.
     */
    public SmartRefreshLayout iSwipeRefreshLayout;
    public SpinKitView iLoadingView;
    public ConstraintLayout iNetworkFailLayout;
    public TextView iNetworkErrorTv;
    public View iNetworkRetryBtn;

    public RecyclerView iRecyclerView;
    public GridLayoutManager iGridLayoutManager;

    /**
     * Set in onAttach and cleared in onDetach; goToColorPage checks it for null, so navigation
     * requested after detach does nothing.
     */
    public Activity iHostActivity;

    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so its LiveData outlives a
     * recreated view.
     */
    public CategoryViewModel ilibraryViewModel;

    public AdapterPageList iPageListAdapter;

    public ProgressBar progressBar;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must be an Activity, because this cast throws ClassCastException for
        // any other context.
        iHostActivity = (Activity) context;
        // A new AdSettings is built on every attach; onItemClick reads its click count and stored
        // interval.
        manager = new AdSettings(iHostActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // With no arguments, or no value under ARGS_CATEGORY_ID, the category falls back to
        // "latest".
        final String categoryId = (args != null ? args.getString(ARGS_CATEGORY_ID, DEFAULT_CATE_ID) : DEFAULT_CATE_ID);
        // Kept for analytics and for the category passed with every navigation and preview call.
        this.cateId = categoryId;

        getActivity().setTitle(R.string.pages);

        ilibraryViewModel = ViewModelProviders.of(this).get(CategoryViewModel.class);
        // The category is chosen here, before onActivityCreated attaches any observer to the view
        // model's LiveData.
        ilibraryViewModel.selectCategory(categoryId);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_gallary, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        iLoadingView = view.findViewById(R.id.loadingView);
        iNetworkFailLayout = view.findViewById(R.id.network_fail_container_cl);
        iNetworkErrorTv = view.findViewById(R.id.error_tv);
        iNetworkRetryBtn = view.findViewById(R.id.retry_btn);
        // Retry and pull-to-refresh both end in the view model's refresh; the results come back
        // through the observers, not through these calls.
        iNetworkRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                retryLoading(v);
            }
        });

        iRecyclerView = view.findViewById(R.id.pages_rv);
        iRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space_2dp)));
        iGridLayoutManager = new GridLayoutManager(getContext(), 2);
        iRecyclerView.setLayoutManager(iGridLayoutManager);

        // The adapter starts with a null list and is filled by onPageListChanged; this fragment is
        // its click listener.
        iPageListAdapter = new AdapterPageList(this, null);
        iRecyclerView.setAdapter(iPageListAdapter);

        iSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull final RefreshLayout refreshLayout) {
                refreshPages(refreshLayout);
            }
        });
    }

    @Override()
    public boolean onBackPressed() {
        // Returning false leaves the back press to the host.
        return false;
    }


    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observe the page list, the loading state and the error message...
        final LifecycleOwner lifecycleOwner = getViewLifecycleOwner();
        // Observing with the view lifecycle owner removes these observers when the view is
        // destroyed, so a recreated view does not get a second set.
        ilibraryViewModel.getCategoryPages().observe(lifecycleOwner, new Observer<ArrayList<ModelRemotePageItem>>() {
            @Override
            public void onChanged(final ArrayList<ModelRemotePageItem> pageList) {
                onPageListChanged(pageList);
            }
        });

        ilibraryViewModel.isCategoryLoading().observe(lifecycleOwner, new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean isLoading) {
                onLoadingChanged(isLoading);
            }
        });

        ilibraryViewModel.getErrorMessage().observe(lifecycleOwner, new Observer<String>() {
            @Override
            public void onChanged(final String error) {
                onErrorChanged(error);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        iHostActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page queued by onRewarded opens here with showInterstitialOnStart false, and both
        // pending fields are cleared so it opens only once.
        if (ipendingOpen != null) {
            goToColorPage(ipendingOpen.getRawId(), false);
            ipendingOpen = null;
            ipendingUnlock = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing these stops a reward that finishes after the view is torn down from opening a
        // page on a later resume.
        ipendingOpen = null;
        ipendingUnlock = null;
    }

    public void retryLoading(final View view) {
        ilibraryViewModel.refresh();
    }

    public void refreshPages(final RefreshLayout refreshLayout) {
        ilibraryViewModel.refresh();
    }

    public void onPageListChanged(final ArrayList<ModelRemotePageItem> iPageList) {
        // Visibility is recomputed from the LiveData's current values, not from this parameter,
        // before the list goes to the adapter.
        updateLoadingStatus();

        if (iPageListAdapter != null) {
            iPageListAdapter.setPageList(iPageList);
        }
    }

    public void onLoadingChanged(final Boolean isLoading) {
        iSwipeRefreshLayout.finishRefresh(isLoading);

        updateLoadingStatus();
    }

    public void onErrorChanged(final String error) {
        // The error text itself is never shown; a change only triggers a fresh visibility check.
        updateLoadingStatus();
    }

    /**
     * Any non-null page list hides both the spinner and the failure panel, even while loading;
     * with no pages, loading shows the spinner, and not loading shows the failure panel.
     */
    private void updateLoadingStatus() {
        final boolean isLoading = ilibraryViewModel.isCategoryLoading().getValue();
        final ArrayList<ModelRemotePageItem> pages = ilibraryViewModel.getCategoryPages().getValue();

        if (pages != null) {
            iNetworkFailLayout.setVisibility(View.GONE);
            iLoadingView.setVisibility(View.GONE);
        }
        else {
            if (isLoading) {
                iLoadingView.setVisibility(View.VISIBLE);
                iNetworkFailLayout.setVisibility(View.GONE);
            }
            else {
                iLoadingView.setVisibility(View.GONE);
                iNetworkFailLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    public static final String DEFAULT_CATE_ID = "latest";
    public static final String ARGS_CATEGORY_ID = "args_category_id";

    public boolean iremoveLockForPremium = false;
    public static FragmentGallary newInstance(final String categoryId) {
        final Bundle arguments = new Bundle();
        arguments.putString(ARGS_CATEGORY_ID, categoryId);
        final FragmentGallary page = new FragmentGallary();
        page.setArguments(arguments);
        return page;
    }


    private void updateRemoveLockForPremium(final boolean isPremium) {
        // True only when the user is premium and the remote config flag also allows removing
        // locks; onItemClick then lets locked pages without a work open.
        iremoveLockForPremium = (isPremium && RemoteConfigManager.getInstance().isRmLockForPremium());
    }

    @Override
    public void onRestart(final Work work) {
        if (work != null && ilibraryViewModel != null) {
            // The callback navigates using only the work id, with an interstitial on start.
            ilibraryViewModel.getRepository().getWorkRepository().restartWork(work.getWorkId(), new PageListManager.ValueCallback<Boolean>() {
                @Override
                public void onValue(final Boolean exists) {
                    openWorkIfAvailable(work, exists);
                }
            });
        }
    }

    public void openWorkIfAvailable(final Work work, final Boolean exists) {
        goToColorPage(work.getWorkId(), true);
    }

    @Override
    public void onContinue(final Work work) {
        if (work != null && ilibraryViewModel != null) {
            // A continued work opens directly, with no repository call.
            goToColorPage(work.getWorkId(), true);

        }
    }

    @Override
    public void onTrash(final Work work) {
        if (work != null && ilibraryViewModel != null) {
            ilibraryViewModel.getRepository().getWorkRepository().trashWork(work.getWorkId(), true, null);
        }
    }

    public void onShare(final Work work) {
    }


    Boolean IsDialog = false;
    Boolean IsFree = Boolean.FALSE;
    /**
     * Builds the prompt shown instead of opening the page on every interval-th tap; the tap's item
     * and position travel into WatchVideoClickListener.
     */
    public void showVideoAdsDialog(final ModelRemotePageItem remotePageItem, final AdapterPageList.PageViewHolder holder, int position) {

        final Dialog dialog = new Dialog(getActivity(), R.style.CommonDialogStyle);
        dialog.setContentView(R.layout.video_ad_popup);
        // Back presses do not close the dialog; here only the close icon dismisses it.
        dialog.setCancelable(false);

        final Rect displayRectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Width is 90 percent of the visible frame, e.g. 1080 px becomes 972 px, and height wraps
        // the content.
        dialog.getWindow().setLayout((int) (displayRectangle.width() *
                0.9f), WindowManager.LayoutParams.WRAP_CONTENT);


        TextView TxtTitle = dialog.findViewById(R.id.TxtTitle1);
        TextView TxtDes = dialog.findViewById(R.id.TxtDes);
        ProgressBar Loadingbar = dialog.findViewById(R.id.Loadingbar);

        View watch_video_ads_btn = dialog.findViewById(R.id.watch_video_ads_btn);

        AppCompatImageView close_iv = dialog.findViewById(R.id.close_iv_vd);
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        watch_video_ads_btn.setOnClickListener(new WatchVideoClickListener(this, watch_video_ads_btn, TxtTitle, TxtDes,
                Loadingbar, dialog, remotePageItem, position));


        dialog.show();


    }

    AdSettings manager;

    @Override
    public void onItemClick(final ModelRemotePageItem remotePageItem, final AdapterPageList.PageViewHolder holder, final int position) {

        // An interstitial is requested from the host on every tap, whichever branch follows.
        loadColorStartInterstitial();

        Log.e("INTER_ADS", "Get_Ad_Count " + manager.getInterstitialAdCount());
        Log.e("INTER_ADS", "get_Inter_Ad_click " + manager.getStoredInt(AdSettings.INTER_AD_CLICK_KEY));

        // Example: with a stored interval of 4, a count of 8 gives 8 % 4 == 0 and shows the video
        // dialog, while 9 falls through. In the dialog branch the count is not changed here, and
        // the rest of the tap is handled by RewardedVideoCloseListener after the ad closes.
        if (manager.getInterstitialAdCount() % manager.getStoredInt(AdSettings.INTER_AD_CLICK_KEY) == 0) {
            Log.e("INTER_ADS", "SHOW DIALOG");

            showVideoAdsDialog(remotePageItem, holder, position);

        } else {

            // For a stored interval of 4 this passes 2 to incrementInterstitialAdCount.
            final int interAdClick = manager.getStoredInt(AdSettings.INTER_AD_CLICK_KEY) - 2;

            manager.incrementInterstitialAdCount(interAdClick);

            Log.e("INTER_ADS", "ELSE get_Inter_Ad_click " + interAdClick);

            // A null item returns only after the counter has already been updated.
            if (remotePageItem == null) {
                return;
            }

            // Recorded before navigation because goToColorPage sends ilastClickPosition to the
            // host.
            ilastClickPosition = position;

            ipendingUnlock = null;
            // 统计点击起始事件...
            EventTracker.getInstance().startColorSession(remotePageItem.getRawId(), cateId, position);

            final Work pageWork = remotePageItem.getWork();
            // Only a page with no work, or a work below 100 progress, needs local files checked;
            // finished works skip straight to the routing below.
            if (pageWork == null || pageWork.getProgress() != 100) {
                // 我们需要 it local files now.
                // 如果没有的话，再检测当前存储空间...
                if (!ilibraryViewModel.getRepository().hasLocalFiles(remotePageItem.getRawId())) {
                    final float freeSpace = DensityUtils.getFreeSpace(getContext());

                    final boolean isBuildIn = remotePageItem.isBuildIn();
                    final boolean netWorkAvailable = DensityUtils.isNetworkAvailable(getContext());
                    final boolean freeLimitation = (freeSpace >= 5.0F);
                    // The page is saved only when it can be fetched (network, or built in) and
                    // free space is at least 5.0. Example: offline and not built in saves nothing,
                    // shows the network toast and returns; built in with enough space saves and
                    // carries on.
                    if ((netWorkAvailable || isBuildIn) && freeLimitation) {
                        ilibraryViewModel.getRepository().savePage(remotePageItem);
                    }

                    if (!netWorkAvailable && !isBuildIn) {
                        ToastBuilder.make(getContext(), Toast.LENGTH_SHORT)
                                .setTitle(getString(R.string.network_error_title))
                                .setDescription(getString(R.string.check_internet))
                                .setGravity(Gravity.CENTER, 0, 0)
                                .show();
                        return;
                    }

                    if (!freeLimitation) {
                        final String message = "Insufficient storage space: " + freeSpace;
                        LogHelper.log(Log.WARN, TAG, message, new Exception(message));
                        Toast.makeText(getContext(), R.string.check_disk_space, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // need to let go to color page?
            boolean goToColor = true;
            // A locked page with no work and no premium lock removal opens nothing; any page with
            // a work opens the preview dialog; everything else goes to the coloring page.
            if (remotePageItem.isLock() && remotePageItem.getWork() == null && !iremoveLockForPremium) {
                Log.e("LibraryFragment", "remotePageItem");
                goToColor = false;
            } else if (pageWork != null) {
                Log.e("LibraryFragment", "openOperationDialog");

                openOperationDialog(remotePageItem.getRawId(), cateId, position);
                goToColor = false;
            }

            if (goToColor) {
                goToColorPage(remotePageItem.getRawId(), true);
            }

        }
    }

    final void goToColorPage(final String rawId, final boolean showInterstitialOnStart) {
        // The call does nothing unless the id is non-null and the host is attached and implements
        // HostActivityCallbacks.
        if (rawId != null && iHostActivity != null && iHostActivity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) iHostActivity).openColorPage(this, rawId, cateId, ilastClickPosition, showInterstitialOnStart);
        }
    }

    /**
     * 弹出操作框...
     */
    public PreviewDialog ipreviewDialog;

    /**
     * Shown on the child fragment manager so it is tied to this fragment; the reference lets
     * onRewarded check whether it is visible.
     */
    final void openOperationDialog(final String rawId, final String categoryId, final int clickedPos) {
        ipreviewDialog = PreviewDialog.newInstance(rawId, categoryId, clickedPos);
        ipreviewDialog.show(getChildFragmentManager(), PreviewDialog.class.getSimpleName());
    }

    public ModelRemotePageItem ipendingOpen;
    public ModelRemotePageItem ipendingUnlock;
    /**
     * Stays -1 until the first tap records a position.
     */
    public int ilastClickPosition = -1;
    public String cateId = DEFAULT_CATE_ID;

    @Override
    public boolean onRewarded() {
        if (ipendingUnlock != null) {
            final String rawId = ipendingUnlock.getRawId();
            ilibraryViewModel.getRepository().getUnlockManager().unlock(rawId);
            ipendingOpen = ipendingUnlock;
            ipendingUnlock = null;
            return true;
        }

        if (ipreviewDialog != null && ipreviewDialog.isVisible()) {
            ipreviewDialog.onWatermarkRemoved();
            return true;
        }

        return false;
    }

    /**
     * These host helpers do nothing when the activity does not implement HostActivityCallbacks,
     * and isRewardReady then reports false.
     */
    private void playReward() {
        final FragmentActivity host = getActivity();
        if (host instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) host).showRewardVideo(TAG);
        }
    }

    private boolean isRewardReady() {
        final FragmentActivity host = getActivity();
        return host instanceof HostActivityCallbacks ? ((HostActivityCallbacks) host).isRewardVideoReady() : false;
    }

    private void loadReward() {
        final FragmentActivity host = getActivity();
        if (host instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) host).preloadAds();
        }
    }

    private void loadColorStartInterstitial() {
        final FragmentActivity host = getActivity();
        if (host instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) host).loadInterstitial();
        }
    }

}
