/*
 * Lists the user's saved works filtered to either finished or unfinished ones, chosen by the
 * "works_type" argument, and routes taps to a preview dialog, a page download or the coloring
 * screen. setupViews wires a WorkListViewModel to a two-column grid; each works update is filtered
 * and shows either the list or an empty panel. A tap may first require a rewarded video, depending
 * on a stored ad setting, and then runs the same routing. The enter transition is postponed until
 * the list's first pre-draw.
 */
package com.syrovio.paint.coloring.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdSettings;
import ads.RewardedAdManager;
import app.dialog.PreviewDialog;
import app.pagelist.PageListManager;
import app.pagelist.WorkRepository;
import app.util.DensityUtils;
import app.util.EventTracker;
import app.util.ToastBuilder;
import app.viewmodel.WorkListViewModel;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.All_Adapter.MyWorkAdapter;
import com.syrovio.paint.coloring.model.Work;

import decoration.SpacingItemDecoration;

import reward.BackAndRewardHandler;

import host.HostActivityCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的作品列表 Fragment。
 */
public class MyWorksFragment extends Fragment implements BackAndRewardHandler, PreviewDialog.OperationListener,  MyWorkAdapter.OnWorkClickListener {
    /**
     * Argument key read in onCreate; its value is compared against "completed" and "unfinished".
     */
    public static final String ARG_TYPE = "works_type";


    /**
     * Null when no arguments were set, in which case filtering matches nothing and the empty panel
     * shows.
     */
    public String worksType;

    /**
     * Created in onAttach from the host activity and read on each work tap.
     */
    AdSettings adHelper;


    public WorkListViewModel worksViewModel;
    public MyWorkAdapter worksAdapter;

    public Activity activity;
    public ConstraintLayout emptyView;
    public TextView emptyTextView;

    public RecyclerView worksList;
    public View workListScene;

    public ViewGroup headerContainer;

    /**
     * Recorded on tap and passed to the host as the list position when a work opens.
     */
    public int pendingPosition;

    /**
     * Builds the fragment with its type in arguments so the type is restored with the fragment.
     */
    public static MyWorksFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        MyWorksFragment fragment = new MyWorksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to "unfinished" when the bundle lacks the key.
            worksType = args.getString(ARG_TYPE, "unfinished");
        }
        getActivity().setTitle(R.string.my_works);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_arts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        workListScene = view.findViewById(R.id.scene_work_list);
        headerContainer = view.findViewById(R.id.common_header_container);
        // Paired with ListPreDrawListener, which starts the transition once the list is about to
        // draw.
        postponeEnterTransition();
        setupViews();
        // Runs after setupViews; it pads only the header container.
        applyTopInset();

        TextView commonTitle = view.findViewById(R.id.common_header_title);
        if (commonTitle != null) {
            commonTitle.setText(R.string.my_works);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        adHelper = new AdSettings(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onContinue(Work work) {
        if (work != null) {
            if (worksViewModel != null) {
                openWork(work.getWorkId(), null);
            }
        }
    }

    @Override
    public void onRestart(Work work) {
        if (work != null) {
            if (worksViewModel != null) {
                WorkRepository workRepository = worksViewModel.getRepository().getWorkRepository();
                // The work opens only after the restart callback fires.
                workRepository.restartWork(work.getWorkId(),new WorkRestartCallback(work));
            }
        }
    }

    @Override
    public void onTrash(Work work) {
        if (work != null) {
            if (worksViewModel != null) {
                WorkRepository workRepository = worksViewModel.getRepository().getWorkRepository();
                // The result goes to WorkTrashCallback, whose onValue takes no action.
                workRepository.trashWork(work.getWorkId(), true, new WorkTrashCallback(this));
            }
        }
    }

    @Override
    public boolean onRewarded() {
        return false;
    }

    public class WorkTrashCallback implements PageListManager.ValueCallback<Boolean> {
        public WorkTrashCallback(MyWorksFragment fragment) {
        }
        @Override
        public void onValue(Boolean t) {

        }
    }

    public class WorkRestartCallback implements PageListManager.ValueCallback<Boolean> {
        public final Work work;

        public WorkRestartCallback(Work work) {
            this.work = work;
        }
        @Override
        public void onValue(Boolean isBuildIn) {

            // Opens the restarted work with the position recorded at the last tap.
            openWork(work.getWorkId(), null);
        }
    }
    


    private void setupViews() {
        emptyView = workListScene.findViewById(R.id.empty_view);
        emptyTextView = workListScene.findViewById(R.id.empty_tip_tv);
        // Empty-state text depends on the type; any value other than "completed" gets the
        // unfinished message.
        if ("completed".equals(worksType)) {
            emptyTextView.setText(getString(R.string.myworks_completed_empty));
        } else {
            emptyTextView.setText(getString(R.string.myworks_unfinished_empty));
        }

        worksList = workListScene.findViewById(R.id.works_rv);
        worksList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        worksList.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space_2dp)));

        worksViewModel = ViewModelProviders.of(this).get(WorkListViewModel.class);

        // Seeded with the view model's current, unfiltered works; the observer below replaces them
        // with the filtered list.
        worksAdapter = new MyWorkAdapter(this, null);
        if (worksViewModel != null) {
            worksAdapter.setWorks(worksViewModel.getWorks().getValue());
        }
        worksList.setAdapter(worksAdapter);
        // Removed on first use, so the transition is started once.
        worksList.getViewTreeObserver().addOnPreDrawListener(new ListPreDrawListener());


        worksViewModel.getWorks().observe(getViewLifecycleOwner(), new Observer<ArrayList<Work>>() {
            @Override
            public void onChanged(ArrayList<Work> works) {
                onWorksChanged(works);
            }
        });
    }

    public void onWorksChanged(ArrayList<Work> works) {
        List<Work> filterWorks = filterWorks(works, worksType);
        // A null result for no works and an empty list when nothing matches both lead to the empty
        // panel.
        if (filterWorks != null && filterWorks.size() != 0) {
            showList();
            worksAdapter.setWorks(filterWorks);
        } else {
            showEmpty();
        }
    }

    private void applyTopInset() {
        if (headerContainer != null) {
            Activity hostActivity = getActivity();
            if (hostActivity instanceof HostActivityCallbacks) {
                HostActivityCallbacks callbacks = (HostActivityCallbacks) hostActivity;
                Rect topInset = callbacks.getContentInsets();
                headerContainer.setPadding(
                        headerContainer.getPaddingLeft(),
                        headerContainer.getPaddingTop() + topInset.top,
                        headerContainer.getPaddingRight(),
                        headerContainer.getPaddingBottom()
                );
            }
        }
    }


    /**
     * Keeps works with progress exactly 100 for "completed" and below 100 for "unfinished"; with
     * any other type nothing is kept. Returns null only for null or empty input.
     */
    private List<Work> filterWorks(List<Work> works, String type) {
        if (works != null && works.size() != 0) {
            List<Work> filtered = new ArrayList<>();
            for (int i = 0, size = works.size(); i < size; i++) {
                Work work = works.get(i);
                if ("completed".equals(type) && work.getProgress() == 100) {
                    filtered.add(work);
                } else if ("unfinished".equals(type) && work.getProgress() < 100) {
                    filtered.add(work);
                }
            }
            return filtered;
        }
        return null;
    }

    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        worksList.setVisibility(View.GONE);
    }

    private void showList() {
        emptyView.setVisibility(View.GONE);
        worksList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWorkClicked(final Work work, MyWorkAdapter.WorkViewHolder holder, final int newPosition) {
        String status =  adHelper.getStoredString(AdSettings.AD_TYPE_KEY);
        // A stored value of "0" puts a rewarded-video dialog before every tap; any other value
        // routes the tap at once.
        if (status.equalsIgnoreCase("0")){
            final Dialog dialog = new Dialog(getActivity(),R.style.CommonDialogStyle);
            dialog.setContentView(R.layout.video_ad_popup);
            // Not cancelable, so it closes only through the close button or the ad flow.
            dialog.setCancelable(false);

            //Getting current Screen Size
            Rect displayRectangle = new Rect();
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            // Width is 90% of the visible display frame, for example 972 px on a 1080 px wide
            // frame; height wraps content.
            dialog.getWindow().setLayout((int)(displayRectangle.width() *
                    0.9f), LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView textView = dialog.findViewById(R.id.TxtTitle1);
            TextView txtdescription = dialog.findViewById(R.id.TxtDes);
            ProgressBar progressBar = dialog.findViewById(R.id.Loadingbar);
            String des;
            des = "Watch a video to continue your work";

            txtdescription.setText(des);


            final View watch =  dialog.findViewById(R.id.watch_video_ads_btn);
            AppCompatImageView closeDialog = dialog.findViewById(R.id.close_iv_vd);


            closeDialog.setOnClickListener(view -> dismissDialog(dialog, view)
            );
            // The work and position are captured here and used only after the ad closes.
            watch.setOnClickListener(v -> playAdThenOpen(watch,textView, txtdescription, progressBar, dialog, work, newPosition, v));

            dialog.show();
        }else {

            if (work != null) {
                pendingPosition = newPosition;
                EventTracker.getInstance().startColorSession(work.
                        getWorkId(), "works", newPosition);

                // A finished work, or one the repository reports as having local files, goes to
                // the preview dialog; otherwise the page is loaded if online, or a network toast
                // shows.
                if (!(work.getProgress() < 100) || worksViewModel.getRepository().hasLocalFiles(work.getRawId())) {
                    showMyWorksUnlockDialog(work.getWorkId(), newPosition);
                } else if (DensityUtils.isNetworkAvailable(getActivity())) {
                    // Only starts loading the page; nothing here opens it afterwards.
                    worksViewModel.getRepository().loadPage(work.getRawId());
                } else {
                    ToastBuilder.make(getContext(), Toast.LENGTH_SHORT).setTitle(getString(R.string.network_error_title)).
                            setDescription(getString(R.string.check_internet)).
                            setGravity(Gravity.CENTER, 0, 0).
                            show();
                }
            }
            }
    }

    private static void dismissDialog(final Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Swaps the watch button for loading text and a progress bar, then hands the dialog to
     * RewardedAdManager; the work is routed only when the ad reports it closed.
     */
    private void playAdThenOpen(View watch, TextView textView, TextView txtdescription, ProgressBar progressBar, Dialog dialog, Work work, int newPosition, View v) {
        watch.setVisibility(View.GONE);
        textView.setText("Video is Loading...");
        txtdescription.setText("Please Wait Until Video can loaded !!");
        progressBar.setVisibility(View.VISIBLE);

        RewardedAdManager.getInstance().showRewardedAd(getActivity(), dialog, new RewardedAdManager.RewardCloseListener() {
            @Override
            public void onClosed() {
                // Repeats the non-ad tap routing, with the null check made only after the ad.
                if (work != null) {
                    pendingPosition = newPosition;
                    EventTracker.getInstance().startColorSession(work.getWorkId(), "works", newPosition);

                    if (!(work.getProgress() < 100) || worksViewModel.getRepository().hasLocalFiles(work.getRawId())) {
                        showMyWorksUnlockDialog(work.getWorkId(), newPosition);
                    } else if (DensityUtils.isNetworkAvailable(getActivity())) {
                        worksViewModel.getRepository().loadPage(work.getRawId());
                    } else {
                        ToastBuilder.make(getContext(), Toast.LENGTH_SHORT).setTitle(getString(R.string.network_error_title)).
                                setDescription(getString(R.string.check_internet)).
                                setGravity(Gravity.CENTER, 0, 0).
                                show();
                    }
                }
            }
        });
    }


    /**
     * Requires a non-empty id and a host implementing HostActivityCallbacks; itemView is not read.
     */
    public void openWork(String workId, View itemView) {
        if (!TextUtils.isEmpty(workId) && activity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) activity).openColorPage(this, workId, "myworks", pendingPosition, true);
        }
    }

    public class ListPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            // Removed before returning so later frames do not restart the transition; returning
            // true lets this frame draw.
            worksList.getViewTreeObserver().removeOnPreDrawListener(this);
            startPostponedEnterTransition();
            return true;
        }
    }

    /**
     * Shown as a child fragment, so continue, restart and trash come back to this fragment's
     * callbacks.
     */
    private void showMyWorksUnlockDialog(String pageId, int newPosition) {
        PreviewDialog previewDialog = PreviewDialog.newInstance(pageId, "myworks", newPosition);
        previewDialog.show(getChildFragmentManager(), PreviewDialog.class.getSimpleName());

    }
}
