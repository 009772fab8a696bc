/*
 * Gives the app one Room database named coloring.db, created on first request.
 */
package com.syrovio.paint.coloring.repository;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.pagelist.WorkDao;

/**
 * The app's database: the works table, read and written through WorkDaoImpl.
 */
public abstract class RepoAppDatabase extends RoomDatabase {
    public static volatile RepoAppDatabase instance;

    public abstract WorkDao workDao();

    public static RepoAppDatabase getInstance(Context context) {
        // Double-checked locking on the volatile field builds the database at most once, across
        // all threads.
        if (instance == null) {
            synchronized (RepoAppDatabase.class) {
                if (instance == null) {
                    // Using the application context keeps the database from holding an activity
                    // alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(), RepoAppDatabase.class, "coloring.db").build();
                }
            }
        }
        return instance;
    }
}
