/*
 * Maps each colour number to a NumberConfigItem and keeps the same items in the list sorted, which
 * the progress and navigation queries walk. parse fills the map from a JSON object whose keys are
 * decimal number strings. Each entry is turned into an item by NumberItemJSON, and empty items are
 * skipped. Every put also appends to sorted, so items added through put appear in both.
 * getAllProgress and getNext sort that list in place using the items' ColorNumberItem ordering.
 * setColored sends a coloured Area to the item for its number.
 */
package com.syrovio.paint.coloring.Filler;

import android.util.SparseArray;

import app.soldetor.Area;
import app.soldetor.ColorNumberItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NumberConfig extends HashMap<Integer, NumberConfigItem> {

    public static final String TAG = "NumberConfig";
    /**
     * Raw list of NumberConfigItem in insertion order until a sort reorders it.
     */
    public ArrayList sorted = new ArrayList<>();

    public static NumberConfig parse(File path, SparseArray<Area> areaSparseArray) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
        Gson gson = new Gson();

        HashMap<String, NumberItemJSON> hashMap;
        try {
            hashMap = gson.fromJson(bufferedReader,
                    new TypeToken<HashMap<String, NumberItemJSON>>() {
                    }.getType());
        } finally {
            bufferedReader.close();
        }

        NumberConfig config = new NumberConfig();
        Set<String> keySet = hashMap.keySet();
        for (String key : keySet) {
            // Integer.parseInt throws NumberFormatException for a key that is not a decimal
            // integer, for example "red".
            Integer number = Integer.parseInt(key);
            NumberConfigItem item = hashMap.get(key).getNumberConfigItem(number, areaSparseArray);
            //去除没数据的
            if (item == null || item.size() == 0) {
                continue;
            }
            config.put(number, item);
        }

        return config;
    }

    /**
     * 获取每个颜色对应的填色进度
     */
    public List getAllProgress() {
        List<ColorNumberItem> data = new ArrayList<>();
        // Sorting in place also changes the order that getNext, getProgress and getUnColored see
        // later.
        Collections.sort(sorted);
        ColorNumberItem progress;
        for (Object o : sorted) {
            NumberConfigItem item = ((NumberConfigItem) o);
            progress = item.getProgress();
            data.add(progress);
        }
        return data;
    }

    public NumberConfigItem getNext(NumberConfigItem current) {
        if (current == null) {
            Collections.sort(sorted);
        }
        // A null current, or an item not in the list, gives index -1, so the first loop scans the
        // whole list from the start.
        int index = sorted.indexOf(current);
        int size = sorted.size();
        NumberConfigItem item;
        // Searches forward from current, then wraps around to the start and stops before current,
        // so current itself is never returned. With [A, B, C] and current B, C is checked and then
        // A, and null is returned if both are finished.
        for (int i = index + 1; i < size; i++) {
            item = (NumberConfigItem) sorted.get(i);
            if (!item.isFinished()) return item;
        }
        for (int i = 0; i < index; i++) {
            item = (NumberConfigItem) sorted.get(i);
            if (!item.isFinished()) return item;
        }
        return null;
    }

    /**
     * @return 0~100
     */
    public int getProgress() {
        int total = 0, colored = 0;
        for (Object o : sorted) {
            NumberConfigItem item = (NumberConfigItem) o;
            total += item.getProgress().getTotal();
            colored += item.getProgress().getColoredCount();

        }
        // Integer division truncates: 150 of 300 gives 50, 299 of 300 gives 99, and 1 of 300 gives
        // 0 before the bump below.
        int ret = total == 0 ? 0 : colored * 100 / total;
        if (ret == 0 && colored > 0) {
            ret = 1;//有填充值
        }
        return ret;

    }

    public ArrayList getUnColored() {
        // Gathers every item's live unColored list in list order into one new list.
        ArrayList result = new ArrayList<>();
        for (Object o : sorted) {
            NumberConfigItem item = (NumberConfigItem) o;
            result.addAll(item.getUnColored());
        }
        return result;
    }

    public boolean isAllFinished() {
        // Walks the map rather than sorted; an empty config returns true.
        for (Iterator<Integer> iterator = keySet().iterator(); iterator.hasNext(); ) {
            Integer key = iterator.next();
            NumberConfigItem item = get(key);
            if (!item.isFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取当前序号的封装块是否已经填充完成了
     */
    public boolean isFinished(int number) {
        NumberConfigItem item = null;
        // Linear search by number; a number with no item returns false.
        for (Object o : sorted) {
            item = (NumberConfigItem) o;
            if (item.number == number) {
                return item.isFinished();
            }
        }
        return false;
    }

    @Override
    public NumberConfigItem put(Integer key, NumberConfigItem value) {
        // Appends on every call, even when the key already exists, so a replaced item stays in
        // sorted.
        sorted.add(value);
        return super.put(key, value);
    }

    public void setColored(Area area) {
        Integer number = area.number;
        // Areas without a number, or with a number that has no item, are ignored.
        if (number == null) return;
        NumberConfigItem item = get(number);
        if (item != null) {
            item.setColored(area);
        }
    }
}
