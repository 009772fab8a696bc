/*
 * Turns the "daily" page list from PageListManager into a dated list for display. The constructor
 * binds the store's pages, loading and error LiveData once. refresh reloads the store, and
 * buildDailyList rebuilds the display list from the current pages and posts it through dailyItems.
 * getDailyItems must be called before buildDailyList, since that LiveData is created lazily and
 * buildDailyList posts to it.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.pagelist.PageListManager;
import app.pagelist.PageListRepository;

import com.syrovio.paint.coloring.model.ModelDailyItem;
import com.syrovio.paint.coloring.model.ModelRemotePageItem;

import java.util.ArrayList;
import java.util.Calendar;

public class DailyViewModel extends AndroidViewModel {
    /**
     * The same list object is cleared and refilled on each build and is the value held by
     * dailyItems, so observers share this instance.
     */
    public ArrayList<ModelDailyItem> cachedItems = new ArrayList();
    public MutableLiveData<ArrayList<ModelDailyItem>> dailyItems;
    public PageListRepository dailyStore;
    public LiveData<String> errorMessage;
    public LiveData<Boolean> loading;
    public PageListManager repository;
    public LiveData<ArrayList<ModelRemotePageItem>> releasedPages;

    public DailyViewModel(Application application) {
        super(application);
        this.repository = PageListManager.getInstance(application.getApplicationContext());
        this.dailyStore = this.repository.getPageList("daily");
        this.releasedPages = this.dailyStore.getPages();
        this.loading = this.dailyStore.getLoading();
        this.errorMessage = this.dailyStore.getError();
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    public LiveData<ArrayList<ModelDailyItem>> getDailyItems() {
        if (this.dailyItems == null) {
            this.dailyItems = new MutableLiveData(this.cachedItems);
        }
        return this.dailyItems;
    }

    public PageListManager getRepository() {
        return this.repository;
    }

    public LiveData<String> getErrorMessage() {
        return this.errorMessage;
    }

    public LiveData<Boolean> isLoading() {
        return this.loading;
    }

    public LiveData<ArrayList<ModelRemotePageItem>> getReleasedPages() {
        return this.releasedPages;
    }

    public void refresh() {
        this.dailyStore.fetchRemote();
    }

    // Keeps pages released up to today: today's page first, the rest under month headers, one per day
    public void buildDailyList() {
        ArrayList<ModelRemotePageItem> pages = this.releasedPages.getValue();
        // With no pages, or none loaded yet, the previous list stays unchanged.
        if (pages != null && pages.size() != 0) {
            ArrayList<ModelDailyItem> result = new ArrayList();
            Calendar calendar = Calendar.getInstance();
            Calendar.getInstance();
            // MONTH is 0-based.
            int todayYear = calendar.get(Calendar.YEAR);
            // Today's date is read before the loop because the same Calendar is then reused for
            // each release date.
            int todayMonth = calendar.get(Calendar.MONTH);
            int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
            boolean hasPinned = false;
            int lastYear = -1;
            int lastMonth = -1;
            int lastDay = -1;
            for (int i = 0; i < pages.size(); i++) {
                ModelRemotePageItem page = pages.get(i);
                calendar.setTime(page.getReleaseDate());
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.get(Calendar.HOUR_OF_DAY);
                // Dates are compared as year*10000 + month*100 + day. Since month stays below 12
                // and day is at most 31, each field fits below the next: month 2 day 5 gives 205,
                // later than month 1 day 28 at 128. Pages dated after today are dropped.
                if (((year * 10000) + (month * 100)) + day <= ((todayYear * 10000) + (todayMonth * 100)) + todayDay) {
                    // Only the first page dated today is pinned. It does not update the last kept
                    // date, so a later page for today goes into the month groups.
                    if (!hasPinned && todayYear == year && todayMonth == month && todayDay == day) {
                        result.add(new ModelDailyItem(page, year, month, day, true));
                        hasPinned = true;
                    } else {
                        // A header is added whenever the month differs from the previously kept
                        // page, so pages must arrive grouped by month to get one header per month.
                        if (!(year == lastYear && month == lastMonth)) {
                            result.add(new ModelDailyItem(true, year, month));
                        }
                        // A second page on a day already kept is dropped.
                        if (!(year == lastYear && month == lastMonth && day == lastDay)) {
                            result.add(new ModelDailyItem(page, year, month, day, false));
                            lastDay = day;
                            lastMonth = month;
                            lastYear = year;
                        }
                    }
                }
            }
            this.cachedItems.clear();
            this.cachedItems.addAll(result);
            this.dailyItems.postValue(this.cachedItems);
        }
    }
}
