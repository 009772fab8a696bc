/*
 * Builds a four-tab bottom bar from an inflated layout and keeps the tab whose view id matches the
 * latest selection shown as checked. Each tab is a CustomViewBottomNavigationItem that initView
 * binds to its icons and title, adds to items and gives the shared click listener. A tap goes
 * through NavItemClickListener, which first updates every tab by comparing view ids and then
 * passes the tapped view to the registered OnNavigationItemSelectedListener. setSelectedItemId
 * does the same id match from code without notifying that listener.
 */
package com.syrovio.paint.coloring.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrovio.paint.coloring.R;

import java.util.ArrayList;
import java.util.List;

public class CustomBottomNavigationView extends ConstraintLayout {
    public static final String TAG = CustomBottomNavigationView.class.getSimpleName();

    public CustomViewBottomNavigationItem galleryItem;
    public CustomViewBottomNavigationItem dailyItem;
    public CustomViewBottomNavigationItem myWorksItem;
    public CustomViewBottomNavigationItem settingItem;

    public LinearLayout contentContainer;

    /**
     * Holds the tabs in the order initView adds them: gallery, daily, my works, settings. Both
     * selection methods walk this list, so a tab left out of it is never checked or unchecked.
     */
    public List<CustomViewBottomNavigationItem> items = new ArrayList<>();

    public OnNavigationItemSelectedListener navigationListener;

    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Runs from the constructor after field initializers, so items and clickListener are already
     * non-null here. Each findViewById result is used right away by bind, so if the layout lacks
     * any of the four ids, bind throws a NullPointerException.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.view_bottom_navi, this);

        contentContainer = findViewById(R.id.content_container);

        galleryItem = findViewById(R.id.nav_gallery_item);
        galleryItem.bind(R.drawable.ic_home_bottom_nav_library_selected,
                R.drawable.ic_home_bottom_nav_library_unselect,
                R.string.pages);
        galleryItem.setOnClickListener(clickListener);
        items.add(galleryItem);

        dailyItem = findViewById(R.id.nav_daily_item);
        dailyItem.bind(R.drawable.ic_home_bottom_nav_daily_selected,
                R.drawable.ic_home_bottom_nav_daily_unselect,
                R.string.daily);
        dailyItem.setOnClickListener(clickListener);
        items.add(dailyItem);

        myWorksItem = findViewById(R.id.nav_myworks_item);
        myWorksItem.bind(R.drawable.ic_home_bottom_nav_my_works_selected,
                R.drawable.ic_home_bottom_nav_my_works_unselect,
                R.string.my_works);
        myWorksItem.setOnClickListener(clickListener);
        items.add(myWorksItem);

        settingItem = findViewById(R.id.nav_setting_item);
        settingItem.bind(R.drawable.ic_home_bottom_nav_settings_selected,
                R.drawable.ic_home_bottom_nav_settings_unselect,
                R.string.settings);
        settingItem.setOnClickListener(clickListener);
        items.add(settingItem);
    }

    public class NavItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Checking happens before the listener runs, so the listener already sees the new tab
            // state. The listener's boolean return value is ignored.
            setCheck(v);

            OnNavigationItemSelectedListener listener = navigationListener;
            if (listener != null) {
                listener.onItemSelected(v);
            }
        }
    }

    private void setCheck(int itemPosition) {
        if (items.size() < itemPosition) {
            for (int i = 0; i < items.size(); i++) {
                CustomViewBottomNavigationItem item = items.get(i);
                item.setCheck(i == itemPosition);
            }
        }
    }

    /**
     * Checks every item whose id equals the given view's id and clears all the others. Passing a
     * view that is not a tab therefore clears every tab.
     */
    public void setCheck(View checkedView) {
        for (int i = 0; i < items.size(); i++) {
            CustomViewBottomNavigationItem item = items.get(i);
            item.setCheck(item.getId() == checkedView.getId());
        }
    }


    public OnClickListener clickListener = new NavItemClickListener();

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.navigationListener = listener;
    }

    /**
     * Matches by view id like setCheck(View) but never calls navigationListener. For example,
     * passing R.id.nav_daily_item checks the daily tab and unchecks the other three.
     */
    public void setSelectedItemId(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            CustomViewBottomNavigationItem item = items.get(i);
            item.setCheck(item.getId() == itemId);
        }
    }


    public interface OnNavigationItemSelectedListener {
        boolean onItemSelected(View checkedItem);
    }
}
