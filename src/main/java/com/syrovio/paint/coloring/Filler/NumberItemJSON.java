/*
 * Gson target for one entry of the number config: a colour hex string without '#', a list of label
 * points, and a list of area keys written as colour strings. getNumberConfigItem checks the three
 * fields and returns null, after printing a stack trace, when any is missing. Otherwise it parses
 * each area key with Color.parseColor to get the int key of an Area in the given SparseArray. It
 * copies the label point at the same position onto that Area and adds the Area to a new
 * NumberConfigItem.
 */
package com.syrovio.paint.coloring.Filler;

import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import app.soldetor.Area;

import java.util.ArrayList;

public class NumberItemJSON {
    public String color;
    public ArrayList<LabelPointJSON> labelPoints;
    /**
     * Raw list whose entries must be JSON strings, since the loop casts each one to String.
     */
    public ArrayList areaIndexs;

    public NumberConfigItem getNumberConfigItem(Integer number, SparseArray areaSparseArray) {

        // A null color is logged, and the item is dropped like one without labelPoints.
        if (color == null) {
            try {
                throw new FillerException("color为空");
            } catch (FillerException e) {
                e.printStackTrace();
            }
            return null;
        }
        if (labelPoints == null || labelPoints.size() == 0) {
            try {
                throw new FillerException("'" + color + "'的labelPoints为空");
            } catch (FillerException e) {
                e.printStackTrace();
            }
            return null;
        }

        if (areaIndexs == null || areaIndexs.size() == 0) {
            try {
                throw new FillerException("'" + color + "'的areaIndexs为空");
            } catch (FillerException e) {
                e.printStackTrace();
            }
            try {
                throw new FillerException("'" + color + "'的labelPoints为空");
            } catch (FillerException e) {
                e.printStackTrace();
            }
            return null;
        }

        // A length mismatch is only logged; pairing continues, and areas without a label point at
        // their position are skipped.
        if (areaIndexs.size() != labelPoints.size()) {
            try {
                throw new FillerException("labelPoints与areaIndexs长度不一致" + labelPoints.size() + "," + areaIndexs.size());
            } catch (FillerException e) {
                e.printStackTrace();
            }
        }

        // Color.parseColor accepts RRGGBB or AARRGGBB, so "ff0000" gives 0xFFFF0000. Any other
        // text throws IllegalArgumentException, which escapes through NumberConfig.parse.
        NumberConfigItem item = new NumberConfigItem(Color.parseColor("#" + color), number);

        Integer key;
        for (int i = 0, length = areaIndexs.size(); i < length; i++) {
            // The area key is the packed colour int, for example "00ff00" gives 0xFF00FF00.
            key = Color.parseColor("#" + (String) areaIndexs.get(i));

            Area area = (Area) areaSparseArray.get(key);
            // Unknown keys, and keys without a label point, are skipped, so an item can hold fewer
            // areas than entries. An item left with none is dropped by parse.
            if (area != null && i < labelPoints.size()) {
                LabelPointJSON labelPoint = labelPoints.get(i);
                // Changes the shared Area objects from the SparseArray, not copies.
                area.setCenter(labelPoint.getCenter());
                area.setRadius(labelPoint.radius);
                item.addArea(area);
            }
        }

        return item;
    }

    /**
     * Gson fills x, y and radius; getCenter returns a new PointF on each call.
     */
    class LabelPointJSON {
        public float x;
        public float y;
        public float radius;

        public PointF getCenter() {
            return new PointF(x, y);
        }
    }
}
