/*
 * Wraps a page list parsed by Gson, and writes the raw JSON to a cache file.
 */
package com.syrovio.paint.coloring.model;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.util.FileUtils;

/**
 * A page list: {"data": [page, ...]}.
 */
public class ModelRemoteData {
    public ArrayList<ModelRemotePageItem> data;

    /**
     * Returns null for an empty or unparseable body.
     */
    public static ModelRemoteData parse(String json) {
        try {
            return new Gson().fromJson(json, ModelRemoteData.class);
        } catch (RuntimeException e) {
            // Gson's JsonSyntaxException is a RuntimeException, so malformed JSON lands here.
            return null;
        }
    }

    public static void updateCache(String json, File file) throws IOException {
        // Stores the body text as given, without parsing it first.
        FileUtils.writeText(file, json);
    }
}
