/*
 * Shows the my-works screen. onCreate builds one LibraryTabAdapter on the child fragment manager.
 * Each onViewCreated then looks up the views, attaches that adapter to the pager, links the tabs,
 * wires the settings button and pads the root below the status bar. The host activity is kept from
 * onAttach until onDetach.
 */
package com.syrovio.paint.coloring.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syrovio.paint.coloring.All_Activity.ActivitySetting;
import com.syrovio.paint.coloring.All_Adapter.LibraryTabAdapter;
import com.syrovio.paint.coloring.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import host.HostActivityCallbacks;

import reward.BackAndRewardHandler;

/**
 * Hosts the my-works tabs: a ViewPager filled by LibraryTabAdapter, with a TabLayout linked to it.
 * It never consumes back or reward events.
 */
public class MyWorksHostFragment extends Fragment implements BackAndRewardHandler {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    public Activity activity;
    public ViewGroup categoryRoot;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public AppBarLayout appBar;
    AppCompatImageView settingsButton;
    public LibraryTabAdapter pagerAdapter;

    public MyWorksHostFragment() {
    }

    /**
     * Adds the host's top content inset to the padding already on the root. For example, 8 px of
     * padding plus a 24 px inset gives 32 px. The sum grows on each call, so it must run only once
     * per inflated view. It does nothing when the host does not implement HostActivityCallbacks.
     */
    private void applyTopInset() {
        androidx.fragment.app.FragmentActivity host = getActivity();
        if (host instanceof HostActivityCallbacks) {
            Rect topInset = ((HostActivityCallbacks) host).getContentInsets();
            // Only the top padding changes; left, right and bottom are passed back unchanged.
            categoryRoot.setPadding(categoryRoot.getPaddingLeft(), categoryRoot.getPaddingTop() + topInset.top,
                    categoryRoot.getPaddingRight(), categoryRoot.getPaddingBottom());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    public boolean onRewarded() {
        // Returning false reports that this fragment did not handle the reward.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Adds nothing beyond the superclass call.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached by the time onCreate runs, so getActivity is not null here; the
        // title is set once per instance, not once per view.
        getActivity().setTitle(R.string.my_works);
        // Built once per fragment instance with the child fragment manager, so the page fragments
        // belong to this fragment. The same adapter is reattached whenever the view is recreated.
        pagerAdapter = new LibraryTabAdapter(getContext(), getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my_arts_host, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer holds the activity once detached.
        activity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All five views come from the fragment_my_arts_host layout; a missing id would surface as
        // a NullPointerException at its first use below.
        appBar = view.findViewById(R.id.myworks_appbar);
        categoryRoot = view.findViewById(R.id.my_works_category_root);
        viewPager = view.findViewById(R.id.myworks_pager);
        tabLayout = view.findViewById(R.id.myworks_tabs);
        settingsButton = view.findViewById(R.id.img_settings);
        viewPager.setAdapter(pagerAdapter);
        // Linking after the adapter is set lets the tabs be built from the adapter's pages.
        tabLayout.setupWithViewPager(viewPager);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ActivitySetting is started on every tap, on top of the main activity.
                Intent intent = new Intent(getActivity(), ActivitySetting.class);
                startActivity(intent);
            }
        });
        // Must run after categoryRoot is looked up, or it dereferences null.
        applyTopInset();
        TextView headerTitle = view.findViewById(R.id.common_header_title);
        // Not every layout has the shared header, so the title is optional.
        if (headerTitle != null) {
            headerTitle.setText(R.string.my_works);
        }
    }

}
