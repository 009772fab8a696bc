/*
 * A plain mutable record of one saved colouring, whose fields map one to one onto the columns of
 * the works table.
 */
package com.syrovio.paint.coloring.model;

/**
 * One saved colouring, a row of the works table (see WorkDaoImpl for its columns).
 */
public class Work {
    public long lastModified;
    public String name;
    /**
     * Also a NOT NULL column; name, rawId and workPicPath may be null.
     */
    public int progress;
    public String rawId;
    /**
     * The primary key of the works table, declared NOT NULL there, so a row cannot be stored
     * without it.
     */
    public String workId;
    public String workPicPath;

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getRawId() {
        return rawId;
    }

    public void setRawId(String rawId) {
        this.rawId = rawId;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getWorkPicPath() {
        return workPicPath;
    }

    public void setWorkPicPath(String workPicPath) {
        this.workPicPath = workPicPath;
    }
}
