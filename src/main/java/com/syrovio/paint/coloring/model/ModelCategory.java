/*
 * An immutable pair of title and tag, fixed at construction; only the title has a getter.
 */
package com.syrovio.paint.coloring.model;

/**
 * A category of the library: its title and the tag of its page list.
 */
public class ModelCategory {
    private String title;
    private String tag;

    public ModelCategory(String title, String tag) {
        this.title = title;
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }
}
