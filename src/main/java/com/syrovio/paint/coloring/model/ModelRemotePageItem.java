/*
 * Holds one page's fields, filled by Gson by field name. Getters expose them, and only lock and
 * the attached work can change afterwards.
 */
package com.syrovio.paint.coloring.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One page of a page list, as the page server and assets/build_in_pages/list.json give it. The saved
 * work is attached at run time only.
 */
public class ModelRemotePageItem {
    private String id;
    private ArrayList<String> tags;
    private boolean buildIn;
    private String zip;
    private String thumb;
    private boolean lock;
    // release day of a daily page, milliseconds since the epoch
    private long releaseDate;
    private int width;
    private int height;
    /**
     * transient keeps Gson from reading or writing the saved work, so it is only ever set through
     * setWork.
     */
    private transient Work work;

    public String getRawId() {
        return id;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public boolean isBuildIn() {
        return buildIn;
    }

    public String getZip() {
        return zip;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public Date getReleaseDate() {
        // Returns a new Date on each call; when the JSON lacks releaseDate the field is 0, which
        // gives the epoch.
        return new Date(releaseDate);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Work getWork() {
        return work;
    }

    public void setWork(Work work) {
        this.work = work;
    }

    @Override
    public String toString() {
        // The string shows only id, tags and lock.
        return "ModelRemotePageItem{id=" + id + ", tags=" + tags + ", lock=" + lock + "}";
    }
}
