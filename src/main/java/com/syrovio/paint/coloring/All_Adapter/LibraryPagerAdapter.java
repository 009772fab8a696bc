/*
 * Gives a ViewPager gallery fragments and keeps currentFragment pointing at the page on screen by
 * way of setPrimaryItem. getCount reports one page whenever a category list is present and zero
 * when it is null. getItem builds each page with FragmentGallary.newInstance and the fixed key
 * "data_good", whatever the position.
 */
package com.syrovio.paint.coloring.All_Adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syrovio.paint.coloring.Fragment.FragmentGallary;
import com.syrovio.paint.coloring.model.ModelCategory;

import java.util.ArrayList;

public class LibraryPagerAdapter extends FragmentPagerAdapter {

    public ArrayList<ModelCategory> categories;
    String logTag = "LibraryHostPagerAdapter";

    /**
     * The current fragment
     */
    public Fragment currentFragment = null;

    public LibraryPagerAdapter(FragmentManager fragmentManager,
                               ArrayList<ModelCategory> categories) {
        super(fragmentManager);
        this.categories = categories;
    }

    @Override
    public int getCount() {
        if (categories == null) return 0;
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Reads the category at position; with one page that is index 0, so the list must not be
        // empty.
        return categories.get(position).getTitle();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof Fragment) {
            // Updated each time the pager settles on a page.
            currentFragment = (Fragment) object;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentGallary.newInstance("data_good");
    }

    /**
     * Replacing the list and notifying makes the pager ask getCount and getPageTitle again.
     */
    public void setCategories(ArrayList<ModelCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }
}
