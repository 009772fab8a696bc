/*
 * Supplies the two tabs of the user's works, one MyWorksFragment per key in tabKeys, with titles
 * looked up as string resources of the same names. setPrimaryItem keeps currentFragment pointing
 * at the visible tab.
 */
package com.syrovio.paint.coloring.All_Adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syrovio.paint.coloring.Fragment.MyWorksFragment;

public class LibraryTabAdapter extends FragmentPagerAdapter {

    public Context context;
    public String[] tabKeys = new String[] {
            "unfinished",
            "completed"
    };

    /** The current fragment */
    public Fragment currentFragment = null;

    public LibraryTabAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public int getCount() {
        if (tabKeys == null) return 0;
        return tabKeys.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is looked up by resource name; for example, "completed" resolves to the id of
        // a string named completed. getIdentifier gives 0 for a missing name and getString(0)
        // throws, so every key needs a matching string resource.
        return context.getString(context.getResources().getIdentifier(tabKeys[position], "string", context.getPackageName()));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Tracks the tab currently shown.
        if (object instanceof Fragment) {
            currentFragment = (Fragment) object;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The key is handed to the fragment; the tab count and order follow tabKeys.
        return MyWorksFragment.newInstance(tabKeys[position]);
    }

}
