/*
 * Records one fill operation on a picture area and saves or restores a list of such records as
 * JSON through Gson. The area and bitmap fields are transient, so Gson neither writes nor reads
 * them, and only the numeric areaIndex survives a save. loadTaskList puts each area back by
 * looking up areaIndex in the SparseArray it is given. saveTaskList replaces the whole file with
 * the current list, so a save followed by a load against the same areas gives back every task
 * whose area still exists.
 */
package com.syrovio.paint.coloring.Filler;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import app.soldetor.Area;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 描述填充任务。
 * <p>
 * 通过{@link #saveTaskList(File, ArrayList)}、{@link #loadTaskList(File, SparseArray)}将填充历史记录保存/恢复。
 */
public class FillTask {
    /**
     * Values stored in type; equals treats FILL_TYPE_SOLID specially.
     */
    public static final int FILL_TYPE_SOLID = 1;
    public static final int FILL_TYPE_LINEAR_GRADIENT = 2;
    public static final int FILL_TYPE_RADIAL_GRADIENT = 3;
    public static final int FILL_TYPE_DRAW = 4;
    public static final int FILL_TYPE_ERASE = 100;

    /**
     * Values for drawMode, which new tasks set to DRAW_MODE_PROTECT.
     */
    public static final int DRAW_MODE_NO_PROTECT = 1;
    public static final int DRAW_MODE_PROTECT = 2;
    public int drawMode = DRAW_MODE_PROTECT;

    /**
     * Null after Gson deserialization until loadTaskList sets it from areaIndex.
     */
    public transient Area area;
    /**
     * This is the saved key that loadTaskList uses to look up the area in areas.
     */
    public int areaIndex;
    public int type;
    public int pointX;
    public int pointY;
    public int color;
    public int fastFill = 0;

    /**
     * Transient as well, so every restored task has a null bitmap.
     */
    public transient Bitmap bitmap;

    public int strokeWidth = 20;

    public ArrayList<Point> pointArrayList;
    public ArrayList<PointF> pointFArrayList;

    public FillTask(int areaIndex, Area area) {
        this.areaIndex = areaIndex;
        this.area = area;
    }

    public FillTask(int pointX, int pointY) {
        this.pointX = pointX;
        this.pointY = pointY;
    }

    /**
     * Reads targetArea.index, so a null targetArea throws NullPointerException.
     */
    public FillTask(Area targetArea) {
        this(targetArea.index, targetArea);
    }

    /**
     * A missing file or a null JSON result gives an empty list. Tasks whose areaIndex has no entry
     * in areas are dropped, and the rest keep their saved order.
     */
    public static ArrayList<FillTask> loadTaskList(File file, SparseArray<Area> areas) throws IOException {
        ArrayList<FillTask> ret = new ArrayList<>();
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            Gson gson = new Gson();
            ArrayList<FillTask> fromJson;
            try {
                fromJson = gson.fromJson(reader, new FillTaskLoadType().getType());
            } finally {
                reader.close();
            }

            if (fromJson != null) {
                for (int i = 0, size = fromJson.size(); i < size; i++) {
                    FillTask fillTask = fromJson.get(i);

                    Area area = areas.get(fillTask.areaIndex);
                    if (area != null) {
                        fillTask.area = area;
                        ret.add(fillTask);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * FileWriter truncates any existing file; a null list is written as an empty JSON array.
     */
    public static void saveTaskList(File file, ArrayList<FillTask> tasks) throws IOException {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        Gson gson = new Gson();
        String json = gson.toJson(tasks, new FillTaskSaveType().getType());
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
        try {
            bufferedWriter.write(json);
        } finally {
            bufferedWriter.close();
        }
    }

    /**
     * Copies the scalar fields and shares area and bitmap by reference, so changes to either
     * object show in both tasks.
     */
    public FillTask duplicate() {
        FillTask fillTask = new FillTask(pointX, pointY);
        fillTask.areaIndex = areaIndex;
        fillTask.area = area;
        fillTask.color = color;
        fillTask.bitmap = bitmap;
        fillTask.type = type;
        fillTask.fastFill = fastFill;
        fillTask.strokeWidth = strokeWidth;

        return fillTask;
    }

    @Override
    public boolean equals(Object o) {
        // Also returns false for null, because instanceof is false for null.
        if (!(o instanceof FillTask)) {
            return false;
        }

        FillTask task = (FillTask) o;

        // The SOLID check reads this task's own type, so a task of any other type is never equal
        // to anything. Bitmaps compare by reference: two SOLID tasks with areaIndex 5, the same
        // color and the same Bitmap instance are equal, but two separately loaded copies of one
        // image are not.
        return FILL_TYPE_SOLID == type
                && areaIndex == task.areaIndex
                && color == task.color
                && type == task.type
                && bitmap == task.bitmap;
    }

    @Override
    public String toString() {
        return "FillTask#{\n" +
                "areaIndex: " + areaIndex + "\n" +
                "type: " + type + "\n" +
                "color: " + color + "\n" +
                "texture: " + bitmap + "\n}\n";
    }

    /**
     * Both subclasses capture ArrayList<FillTask> so Gson keeps the element type at runtime;
     * saving and loading use the same shape.
     */
    public static class FillTaskSaveType extends TypeToken<ArrayList<FillTask>> {
    }

    public static class FillTaskLoadType extends TypeToken<ArrayList<FillTask>> {
    }
}
