/*
 * Holds one log record's fields as public values.
 */
package com.syrovio.paint.coloring.model;

/**
 * A log record for the log service: what happened to which page, from where.
 */
public class ModelBaseRemoteLog {
    public String type;
    public String res;
    public String from;
    public int position;
    /**
     * The constructor does not set it, so it is null until assigned.
     */
    public String uid;

    public ModelBaseRemoteLog(String type, String res, String from, int position) {
        this.type = type;
        this.res = res;
        this.from = from;
        this.position = position;
    }
}
