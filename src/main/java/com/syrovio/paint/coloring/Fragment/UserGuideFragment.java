/*
 * Steps through three user-guide pages, each pairing a description string with an animated asset
 * loaded by Glide. It tells a host activity implementing HostActivityCallbacks when the guide
 * starts and ends. The next button advances the page; on the last page it leaves through the
 * activity's back handling, as the close button does.
 */
package com.syrovio.paint.coloring.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrovio.paint.coloring.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import host.HostActivityCallbacks;

/**
 * Shows the user guide pages.
 */
public class UserGuideFragment extends Fragment {
    public static final String TAG = UserGuideFragment.class.getSimpleName();
    public Activity activity;

    public TextView descriptionText;
    public TextView nextButton;
    public ImageView guideVideo;
    /**
     * Parallel to guideImages and indexed by page, so both arrays must keep the same length and
     * page must stay within 0 to 2.
     */
    public int[] descRes = new int[]{
            R.string.guide_desc_zoom,
            R.string.guide_desc_fill_color,
            R.string.guide_desc_use_hint_tool,
    };

    public String guideImages[] = {
            "help1.gif",
            "help2.gif",
            "help3.gif"
    };
    /**
     * A fresh instance always starts on the first page.
     */
    public int page = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with notifyGuideFinished in onDestroy, so the host sees one start and one close
        // per instance.
        notifyGuideStarted();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_help, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // activity is still set here because onDetach runs after onDestroy.
        notifyGuideFinished();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void notifyGuideStarted() {
        if (activity != null && activity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) activity).onUserGuideShown();
        }
    }

    private void notifyGuideFinished() {
        if (activity != null && activity instanceof HostActivityCallbacks) {
            ((HostActivityCallbacks) activity).onUserGuideClosed();
        }
    }

    private void setupViews(View view) {

        guideVideo = view.findViewById(R.id.guide_video);
        descriptionText = view.findViewById(R.id.guide_desc_tv);

        view.findViewById(R.id.close_ib).setOnClickListener(new CloseClickListener());


        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new NextClickListener());

        bindCurrentPage();
    }

    private void bindCurrentPage() {
        descriptionText.setText(getString(descRes[page]));
        // Loads the GIF from the app's assets with disk and memory caching off, so each page
        // change decodes the file again.
        com.bumptech.glide.Glide.with(this)
                .load("file:///android_asset/guide/"+guideImages[page])
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(guideVideo);
    }

    /**
     * Uses the activity's back handling, which pops the back-stack entry added when
     * SettingsFragment opened the guide.
     */
    public void goBack() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public void setPage(int page) {
        this.page = page;
        bindCurrentPage();
    }

    public class NextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Trace: page 0 goes to 1, page 1 goes to 2 and relabels the button to start, and page
            // 2 closes the guide.
            if (page == 2) {
                goBack();
            } else {
                // ++page already updates the field; setPage stores the same value and rebinds the
                // page.
                setPage(++page);
                if (page >= 2) {
                    nextButton.setText(R.string.start);
                }
            }
        }
    }

    public class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            goBack();
        }
    }
}
