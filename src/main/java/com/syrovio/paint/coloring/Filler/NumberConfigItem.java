/*
 * Holds all areas of one colour number, split into an uncoloured list and a coloured list, and
 * tracks their counts in a ColorNumberItem. addArea stamps each area with this item's colour and
 * number, adds it as uncoloured and updates the total. setColored moves one area to the coloured
 * list and updates the coloured count. Items are ordered by comparing their progress objects.
 */
package com.syrovio.paint.coloring.Filler;

import app.soldetor.Area;
import app.soldetor.ColorNumberItem;

import java.util.ArrayList;
import java.util.HashSet;

public class NumberConfigItem implements Comparable<NumberConfigItem> {
    public Integer color;
    public Integer number;

    public ColorNumberItem progress;
    public ArrayList unColored = new ArrayList<>();
    public ArrayList colored = new ArrayList<>();
    /**
     * Mirrors the index of each area in unColored for lookups by index.
     */
    public HashSet unColoredIndexes = new HashSet<>();

    public NumberConfigItem(Integer color, Integer number) {

        this.color = color;
        this.number = number;
        this.progress = new ColorNumberItem(number, color);

    }

    public void addArea(Area area) {
        area.setColor(color);
        area.setNumber(number);
        unColored.add(area);
        unColoredIndexes.add(area.index);
        // Total is recomputed as uncoloured plus coloured after each add.
        this.progress.setTotal(size());
    }

    @Override
    public int compareTo(NumberConfigItem o) {
        return progress.compareTo(o.progress);
    }

    public Integer getColor() {
        return color;
    }

    public Area getNextUncolored() {
        // Returns the earliest-added area that is still uncoloured.
        if (unColored.size() == 0) {
            return null;
        }
        return (Area) unColored.get(0);
    }

    public Integer getNumber() {
        return number;
    }

    public ColorNumberItem getProgress() {
        return progress;
    }

    public ArrayList getUnColored() {
        return unColored;
    }

    public HashSet getUnColoredIndexes() {
        return unColoredIndexes;
    }

    public boolean isFinished() {
        return progress.isFinished();
    }

    public void setColored(Area area) {
        synchronized (unColored) {
            // Only areas still uncoloured are moved, so a repeated call for the same area changes
            // nothing; the lock is the unColored list itself.
            if (unColored.contains(area)) {
                unColored.remove(area);
                colored.add(area);
                area.setColored(true);
                unColoredIndexes.remove(area.index);
                progress.setColoredCount(colored.size());
            }
        }
    }

    public int size() {
        return unColored.size() + colored.size();
    }

    @Override
    public String toString() {
        return progress.toString();
    }

}
