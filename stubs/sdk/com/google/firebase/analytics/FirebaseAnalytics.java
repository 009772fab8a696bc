// Stand-in for the Firebase SDK (not served by any registry): real class and member names,
// no network work; only the members this app uses.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Logged events are kept in memory only; nothing is sent. */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Map.Entry<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            // Every name is kept here; the SDK drops events with invalid or reserved names.
            loggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(name, params));
        }
    }

    /** Not an SDK member: the events logged so far (name, params), oldest first. */
    public List<Map.Entry<String, Bundle>> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }
}
