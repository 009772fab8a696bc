/*
 * Merges a tag's page list with the pages shipped inside the app. The constructor seeds the list
 * with the built-in pages for the tag unless a fetch has already loaded data. Each fetched list
 * passes through onPagesChanged, which during the first ten days after install moves the built-in
 * pages to an index that grows by one block per day. host, tag, loaded, allItems and itemsById are
 * inherited from PageListRepository.
 */
package app.pagelist;

import android.content.Context;
import android.util.Log;

import app.util.AppPrefs;
import app.util.LogHelper;

import com.syrovio.paint.coloring.model.ModelRemotePageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuildInPageList extends PageListRepository {

    private static final String TAG = "BuildInPageList";

    public BuildInPageList(PageListManager manager, String tag, boolean hideFinished) {
        super(manager, tag, hideFinished);
        loadCachedPages();
    }

    @Override
    public void onPagesChanged(ArrayList<ModelRemotePageItem> list) {
        try {
            List<ModelRemotePageItem> builtinPages = host.getBuiltInPages()
                    .getPagesByTag(tag);
            if (builtinPages != null && builtinPages.size() > 0) {
                int daysSinceStart = getDaysSinceInstall();
                // during the first days the built-in pages are inserted further down each day
                if (daysSinceStart <= 10) {
                    // Raw ids of the built-in pages. Any fetched item with one of these ids is
                    // removed below, so each built-in page appears once, inside the inserted
                    // block.
                    Map<String, Boolean> builtinIdSet = new HashMap<>();
                    for (ModelRemotePageItem item : builtinPages) {
                        builtinIdSet.put(item.getRawId(), true);
                    }
                    Iterator<ModelRemotePageItem> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        ModelRemotePageItem item = iterator.next();
                        if (builtinIdSet.containsKey(item.getRawId())) {
                            iterator.remove();
                        }
                    }
                    // Example: 3 built-in pages on day 2 with 20 remaining items gives index
                    // min(6, 20) = 6. On day 0 they go to the top, and on a short list they go at
                    // the end.
                    int builtInDayCount = Math.min(daysSinceStart * builtinPages.size(), list.size());
                    list.addAll(builtInDayCount, builtinPages);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.log(Log.WARN, TAG, "preProcessList failed", e);
        }
    }

    /**
     * Whole days since the stored install date, rounded down, so 36 hours gives 1. A missing date
     * (0) counts as now, and a clock behind the stored date yields 0 instead of a negative count.
     */
    public final int getDaysSinceInstall() {
        Context context = host.getContext();
        long firstSeen = AppPrefs.getRateInstallDate(context);
        if (firstSeen == 0) {
            firstSeen = System.currentTimeMillis();
        }
        long elapsedMs = System.currentTimeMillis() - firstSeen;
        int days = (int) (elapsedMs / (1000 * 60 * 60 * 24));
        return Math.max(days, 0);
    }

    public final synchronized void loadCachedPages() {
        // A fetch that already finished (it runs from the base constructor) has merged them in.
        // parseData holds the same lock, so a parse runs wholly before or after this.
        if (loaded.get()) {
            return;
        }
        List<ModelRemotePageItem> builtinPages = host.getBuiltInPages()
                .getPagesByTag(tag);
        // With no built-in pages for the tag nothing changes, including while the built-in
        // repository is still parsing and returns an empty list.
        if (builtinPages != null && builtinPages.size() > 0) {
            allItems.addAll(builtinPages);
            HashMap<String, ModelRemotePageItem> map = new HashMap<>();
            for (ModelRemotePageItem item : allItems) {
                map.put(item.getRawId(), item);
            }
            itemsById = map;
            refreshVisible();
        }
    }
}
