/*
 * One row of the daily list, built by one of two constructors depending on whether it is a month
 * header or a page.
 */
package com.syrovio.paint.coloring.model;

/**
 * A row of the daily list: a month header, or a page with its release day.
 */
public class ModelDailyItem {
    public ModelRemotePageItem remotePageItem;
    public boolean isHeader;
    public boolean isToday;
    public int year;
    // 0-based, as Calendar.MONTH
    public int month;
    public int day;

    public ModelDailyItem(ModelRemotePageItem remotePageItem, int year, int month, int day, boolean isToday) {
        this.remotePageItem = remotePageItem;
        this.year = year;
        this.month = month;
        this.day = day;
        this.isToday = isToday;
    }

    /**
     * A header carries no page: remotePageItem stays null, day is 0 and isToday is false.
     */
    public ModelDailyItem(boolean isHeader, int year, int month) {
        this.isHeader = isHeader;
        this.year = year;
        this.month = month;
    }
}
