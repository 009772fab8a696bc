/*
 * Hosts the gallery categories as tabs over a ViewPager, with a CategoryListViewModel supplying
 * the category list. The pager adapter is built in onCreate from whatever categories the view
 * model holds then, and CategoriesObserver passes each later list to the adapter while the view
 * exists. The tabs are bound to the pager, so their titles and count follow the adapter.
 */
package com.syrovio.paint.coloring.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.viewmodel.CategoryListViewModel;

import com.syrovio.paint.coloring.R;
import com.syrovio.paint.coloring.All_Adapter.LibraryPagerAdapter;
import com.syrovio.paint.coloring.model.ModelCategory;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * 图库宿主 Fragment，负责展示分类标签。
 */
public class LibraryHostFragment extends Fragment {
    public ViewGroup rootLayout;
    public ViewPager pager;
    public TabLayout tabs;

    /**
     * Scoped to this fragment, so categories persist across view recreation while the fragment
     * lives.
     */
    public CategoryListViewModel categoryViewModel;
    public LibraryPagerAdapter pagerAdapter;

    public AppBarLayout appBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.pages);
        categoryViewModel = ViewModelProviders.of(this).get(CategoryListViewModel.class);
        // Created once per fragment with the child fragment manager; the initial list may be
        // whatever the view model holds before loading finishes.
        pagerAdapter = new LibraryPagerAdapter(getChildFragmentManager(), categoryViewModel.getCategories().getValue());

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallary_host, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(R.id.library_host_root);
        pager = view.findViewById(R.id.library_host_pager);
        tabs = view.findViewById(R.id.library_host_tabs);
        appBar = view.findViewById(R.id.library_host_appbar);
        pager.setAdapter(pagerAdapter);
        // Binding after the adapter is set lets the tabs take their titles from it.
        tabs.setupWithViewPager(pager);

        // Bound to the view lifecycle, so updates stop when the view is destroyed and the observer
        // is registered again for a new view.
        categoryViewModel.getCategories().observe(getViewLifecycleOwner(), new CategoriesObserver());

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Replaces the adapter's categories with each new list the view model publishes.
     */
    public class CategoriesObserver implements Observer<ArrayList<ModelCategory>> {
        @Override
        public void onChanged(ArrayList<ModelCategory> categories) {
            pagerAdapter.setCategories(categories);
        }
    }


}
