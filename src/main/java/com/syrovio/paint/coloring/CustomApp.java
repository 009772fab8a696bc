/*
 * Sets up the application process: installs MultiDex when the base context is attached, then
 * initialises analytics and the page list singleton at startup. It also passes system memory
 * pressure on to Glide's caches, clearing Glide's memory fully when the app's UI is hidden.
 */
package com.syrovio.paint.coloring;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.pagelist.PageListManager;
import app.util.Analytics;

public class CustomApp extends MultiDexApplication {

    public static final String TAG = CustomApp.class.getSimpleName();

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Analytics is initialised before the page list manager is first created.
        Analytics.init(getApplicationContext());

        initDependencies();
        PageListManager.getInstance(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        com.bumptech.glide.Glide.get(this).onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_UI_HIDDEN Glide clears its memory first, and the call below then also
        // receives that same level.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            com.bumptech.glide.Glide.get(this).onLowMemory();
        }
        com.bumptech.glide.Glide.get(this).onTrimMemory(level);
    }

    public void initDependencies() {
    }
}
