/*
 * Shows the daily coloring list in a two-column grid fed by a DailyViewModel, and routes taps to
 * the host activity. onViewCreated builds the views and adapter, then onActivityCreated subscribes
 * to four view-model streams: released pages trigger a rebuild of the daily list, daily items go
 * to the adapter, and loading and error changes both recompute whether the spinner or the retry
 * panel shows. A tap opens the coloring page, opens a PreviewDialog for a finished page, or stops
 * with a toast when a needed download cannot run. A countdown to local midnight runs only while
 * the fragment is resumed.
 */
package com.syrovio.paint.coloring.Fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.PreviewDialog;
import app.pagelist.PageListManager;
import app.pagelist.WorkRepository;
import app.util.DensityUtils;
import app.util.EventTracker;
import app.util.LogHelper;
import app.util.ToastBuilder;
import app.viewmodel.DailyViewModel;

import com.syrovio.paint.coloring.All_Adapter.DailyAdapter;
import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;
import com.syrovio.paint.coloring.model.Work;
import com.github.ybq.android.spinkit.SpinKitView;

import decoration.SpacingItemDecoration;

import reward.BackAndRewardHandler;

import host.HostActivityCallbacks;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as the adapter's click listener and the PreviewDialog's operation listener; the back and
 * reward hooks both return false.
 */
public class DailyFragment extends Fragment implements BackAndRewardHandler, PreviewDialog.OperationListener, DailyAdapter.OnDailyClickListener {
    public static final String TAG = DailyFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; goToColorPage only opens a page while this holds a
     * host implementing HostActivityCallbacks.
     */
    public Activity activity;

    public ViewGroup rootLayout;

    public SpinKitView loadingView;
    public ConstraintLayout networkFailContainer;
    public TextView errorText;
    public View retryButton;
    public RecyclerView recyclerView;
    public DailyAdapter adapter;
    public GridLayoutManager layoutManager;
    public DailyViewModel viewModel;

    /**
     * When non-null at onResume, this page is opened without an interstitial and then cleared;
     * onDestroyView also clears it.
     */
    public ModelRemotePageItem pendingItem;
    public boolean pendingFlag = false;
    /**
     * Starts at -1 and is set on each item tap; goToColorPage forwards it as the list position of
     * the opened page.
     */
    public int selectedPosition = -1;

    /**
     * Replaced on every startMidnightCountdown call; the previous timer is cancelled first so only
     * one ticks at a time.
     */
    public CountDownTimer countDownTimer;


    /* ------------------------------------------------------------------ */
    /* 生命周期                                                            */
    /* ------------------------------------------------------------------ */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.daily);
        // Scoped to this fragment, so the view model survives configuration changes but not
        // removal of the fragment.
        viewModel = ViewModelProviders.of(this).get(DailyViewModel.class);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_images, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loadingView);
        networkFailContainer = view.findViewById(R.id.network_fail_container_cl);
        errorText = view.findViewById(R.id.error_tv);
        retryButton = view.findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClicked(v);
            }
        });

        rootLayout = view.findViewById(R.id.daily_root);
        recyclerView = view.findViewById(R.id.daily_rv);
        // Spacing comes from a dimension resource; the grid has two columns and the span lookup
        // below decides which rows fill both.
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space)));

        layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DailyAdapter(this);
        recyclerView.setAdapter(adapter);
        // Set after the adapter is attached because DailySpanSizeLookup asks the adapter for view
        // types.
        layoutManager.setSpanSizeLookup(new DailySpanSizeLookup());

        // Must run after rootLayout is found, since it pads that view.
        adjustTopMargins();
    }

    /**
     * Only asks the view model to reload; visibility of the retry panel then follows from the
     * loading and error observers.
     */
    public void onRetryClicked(View v) {
        viewModel.refresh();
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every observer uses the view lifecycle owner, so subscriptions end when the view is
        // destroyed and are made again for a new view.
        viewModel.getReleasedPages().observe(getViewLifecycleOwner(), new Observer<ArrayList>() {
            @Override
            public void onChanged(ArrayList releasedPages) {
                onListChanged(releasedPages);
            }
        });

        viewModel.getDailyItems().observe(getViewLifecycleOwner(), new Observer<ArrayList>() {
            @Override
            public void onChanged(ArrayList dailyItems) {
                onItemsUpdated(dailyItems);
            }
        });

        viewModel.isLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                onLoadingChanged(loading);
            }
        });

        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String message) {
                onErrorChanged(message);
            }
        });
    }

    /**
     * The message text itself is not used; only visibility is recomputed from the current loading
     * and released-pages values.
     */
    public void onErrorChanged(String message) {
        updateLoadingStatus();
    }

    public void onLoadingChanged(Boolean loading) {
        updateLoadingStatus();
    }

    public void onItemsUpdated(ArrayList dailyItems) {
        if (adapter != null) {
            adapter.setDailyItems(dailyItems);
        }
    }

    /**
     * The released pages are not passed on; the view model rebuilds the daily list from its own
     * state, and the adapter receives items only through the daily-items observer.
     */
    public void onListChanged(ArrayList releasedPages) {
        if (adapter != null) {
            viewModel.buildDailyList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened without an interstitial, unlike a direct tap, which passes true.
        if (pendingItem != null) {
            goToColorPage(pendingItem.getRawId(), false);
            pendingItem = null;
        }
        // Restarted on every resume so the displayed time is recomputed from the clock after any
        // pause.
        startMidnightCountdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops ticks while paused, so the adapter is not updated off screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingItem = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /* ------------------------------------------------------------------ */
    /* Daily Adapter Callbacks                                             */
    /* ------------------------------------------------------------------ */
    @Override
    public void onDailyItemClick(ModelRemotePageItem item, int newPosition) {
        // Asks the host to load an interstitial before anything else, even when item is null.
        loadColorStartInterstitial();
        if (item != null) {
            selectedPosition = newPosition;
            Work work = item.getWork();

            // A page counts as completed only when its work exists with progress exactly 100.
            boolean isCompleted = work != null && work.getProgress() == 100;
            EventTracker.getInstance().startColorSession(item.getRawId(), "daily", newPosition);

            // Download checks run only for unfinished pages the repository reports as having no
            // local files.
            if (!isCompleted && !viewModel.getRepository().hasLocalFiles(item.getRawId())) {
                float fMemorySize = DensityUtils.getFreeSpace(getContext());
                boolean isFromAsset = item.isBuildIn();
                boolean isNetworkAvailable = DensityUtils.isNetworkAvailable(getContext());
                // Free space below 5.0 in the units DensityUtils returns blocks the download.
                boolean isMemoryEnough = fMemorySize >= 5.0F;
                // A built-in page is saved even offline; a remote page needs the network. In both
                // cases enough space is required.
                if ((isNetworkAvailable|| isFromAsset) && isMemoryEnough) {
                    viewModel.getRepository().savePage(item);
                }

                // With no network for a remote page, the toast shows and nothing opens;
                // insufficient space is checked second, so an offline remote page never reaches
                // the storage warning.
                if (!isNetworkAvailable && !isFromAsset) {
                    ToastBuilder.make(getContext(), Toast.LENGTH_SHORT)
                            .setTitle(getString(R.string.network_error_title))
                            .setDescription(getString(R.string.check_internet))
                            .setGravity(Gravity.CENTER, 0, 0)
                            .show();
                    return;
                } else if (!isMemoryEnough) {
                    Exception emptyMemory = new Exception("Insufficient storage space: " + fMemorySize);
                    LogHelper.log(Log.WARN, TAG, emptyMemory.getMessage(), emptyMemory);
                    Toast.makeText(getContext(), R.string.check_disk_space, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            String pageId = item.getRawId();
            // Finished pages go through the preview dialog, whose continue, restart and trash
            // callbacks are handled below; unfinished ones open directly with an interstitial.
            if (isCompleted) {
                showDailyUnlockDialog(pageId, newPosition);
            } else {
                goToColorPage(pageId, true);
            }
        }
    }



    /* ------------------------------------------------------------------ */
    /* Preview Dialog Callbacks                                            */
    /* ------------------------------------------------------------------ */
    @Override
    public void onContinue(Work work) {
        // Continuing opens the existing work without resetting it.
        if (work != null && viewModel != null) {
            goToColorPage(work.getWorkId(), true);
        }
    }

    @Override
    public void onRestart(Work work) {
        if (work != null) {
            if (viewModel != null) {
                WorkRepository workRepository = viewModel.getRepository().getWorkRepository();
                // The page is opened only after the repository reports the restart is done, so the
                // coloring screen sees the reset work.
                workRepository.restartWork(work.getWorkId(), new PageListManager.ValueCallback<Boolean>() {
                    @Override
                    public void onValue(Boolean isBuildIn) {
                        onRestartResult(work, isBuildIn);
                    }
                });
            }
        }
    }

    /**
     * The built-in flag from the repository is not used; the page always opens with an
     * interstitial.
     */
    public void onRestartResult(Work work, Boolean isBuildIn) {
        goToColorPage(work.getWorkId(), true);
    }

    @Override
    public void onTrash(Work work) {
        if (work != null) {
            if (viewModel != null) {
                WorkRepository workRepository = viewModel.getRepository().getWorkRepository();
                // No completion callback is passed, so nothing here reacts when the trash
                // finishes.
                workRepository.trashWork(work.getWorkId(), true, null);
            }
        }
    }



    /* ------------------------------------------------------------------ */
    /* 内部工具                                                            */
    /* ------------------------------------------------------------------ */
    public void startMidnightCountdown() {
        // Counts the seconds left in the local day; for example at 23:59:30 it is 86400 - 82800 -
        // 3540 - 30 = 30, and at exactly midnight it is the full 86400.
        Calendar calendar = Calendar.getInstance();
        int secondsLeft = 86400 - calendar.get(Calendar.HOUR_OF_DAY) * 3600
                - calendar.get(Calendar.MINUTE) * 60
                - calendar.get(Calendar.SECOND);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The largest value, 86400 * 1000 = 86,400,000 ms, still fits in an int before widening to
        // long; ticks arrive every second.
        countDownTimer = new DailyCountdownTimer(secondsLeft * 1000, 1000L);
        countDownTimer.start();
    }

    private void goToColorPage (String pageId, boolean showInterstitialOnStart) {
        // The host must implement HostActivityCallbacks; otherwise, or with a null id, the tap
        // does nothing.
        if (pageId != null && activity instanceof HostActivityCallbacks) {
            Log.e("MY_APP", "STRING " + pageId);
            ((HostActivityCallbacks) activity).openColorPage(this, pageId, "daily", selectedPosition, showInterstitialOnStart);

        }
    }
    private void loadColorStartInterstitial() {
        Activity hostActivity = getActivity();
        if (hostActivity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) hostActivity).loadInterstitial();
        }
    }


    /**
     * Adds the host's top content inset to the root's existing top padding instead of replacing
     * it, keeping the list clear of the status bar.
     */
    private void adjustTopMargins() {
        Activity hostActivity = getActivity();
        if (hostActivity instanceof HostActivityCallbacks) {
            Rect statusBarInsets = ((HostActivityCallbacks) hostActivity).getContentInsets();
            rootLayout.setPadding(
                rootLayout.getPaddingLeft(),
                rootLayout.getPaddingTop() + statusBarInsets.top,
                rootLayout.getPaddingRight(),
                rootLayout.getPaddingBottom()
            );
        }
    }

    /**
     * Any non-null released-pages list, even an empty one, hides both the spinner and the retry
     * panel; with no list, the spinner shows while loading and the retry panel shows otherwise.
     */
    private void updateLoadingStatus() {
        boolean isLoading = viewModel.isLoading().getValue();
        boolean empty = viewModel.getReleasedPages().getValue() == null;
        if (!empty) {
            ArrayList releasePages = viewModel.getReleasedPages().getValue();
            int size = releasePages.size();
            networkFailContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        } else {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
                networkFailContainer.setVisibility(View.GONE);

            } else {
                loadingView.setVisibility(View.GONE);
                networkFailContainer.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onRewarded() {
        return false;
    }


    /**
     * Header and today rows fill both grid columns, normal rows take one, and any other view type
     * gets 0.
     */
    public class DailySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            int viewType = adapter.getItemViewType(position);
            if (viewType != DailyAdapter.TYPE_HEADER && viewType != DailyAdapter.TYPE_TODAY) {
                if (viewType == DailyAdapter.TYPE_NORMAL) {
                    return 1;
                }
                return 0;
            }
            return 2;
        }

    }

    /**
     * Pushes the time left to the adapter once a second and, at zero, rebuilds the daily list and
     * starts the next day's countdown.
     */
    public class DailyCountdownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public DailyCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining milliseconds into fields; for 3,725,000 ms that is 1 hour,
            // 125,000 ms left giving 2 minutes, and 5,000 ms giving 5 seconds, shown as
            // "01:02:05".
            long hour = millisUntilFinished / 3600000L;
            long minute = (millisUntilFinished % 3600000L) / 60000L;
            long second = (millisUntilFinished % 60000L) / 1000L;
            adapter.setRemainTime(String.format("%02d:%02d:%02d", (int) hour, (int) minute, (int) second));
        }

        @Override
        public void onFinish() {
            // At midnight the list is rebuilt for the new day before the next countdown is
            // scheduled.
            if (viewModel != null) {
                viewModel.buildDailyList();
            }
            startMidnightCountdown();
        }
    }

    /**
     * Shown as a child fragment, so the dialog's operation callbacks reach this fragment.
     */
    private void showDailyUnlockDialog(String pageId, int newPosition) {
        PreviewDialog previewDialog = PreviewDialog.newInstance(pageId, "daily", newPosition);
        previewDialog.show(getChildFragmentManager(), PreviewDialog.class.getSimpleName());

    }
}
