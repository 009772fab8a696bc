/*
 * Supplies Room with the open helper, the invalidation tracker and the DAO for the works table. On
 * a new file, Room creates the table, records IDENTITY_HASH and checks the table against the
 * expected columns; on later opens it compares the stored hash. The DAO is created once per
 * database instance, on first request.
 */
package com.syrovio.paint.coloring.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.pagelist.WorkDao;
import app.pagelist.WorkDaoImpl;

/**
 * Room's implementation of RepoAppDatabase, written by hand since WorkDaoImpl is hand-written too:
 * it creates the works table and hands out the DAO.
 */
public final class RepoAppDatabase_Impl extends RepoAppDatabase {
    /**
     * Written to room_master_table on creation and compared by RoomOpenHelper on later opens; a
     * stored hash that differs makes opening throw.
     */
    private static final String IDENTITY_HASH = "works-v1";
    private volatile WorkDao workDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1, handed to RoomOpenHelper.
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The column types and nullability here must match the columns in onValidateSchema
                // below, or validation of the created table fails.
                db.execSQL("CREATE TABLE IF NOT EXISTS `works` (`lastModified` INTEGER NOT NULL, `name` TEXT, `progress` INTEGER NOT NULL, `rawId` TEXT, `workId` TEXT NOT NULL, `workPicPath` TEXT, PRIMARY KEY(`workId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single master row, so running it again just rewrites
                // the hash.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `works`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the open connection in Room's base field and starts the invalidation
                // tracker on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>();
                columns.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("rawId", new TableInfo.Column("rawId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // Primary key position 1 marks workId as the only key column; the 0 on the other
                // columns means they are not part of the key.
                columns.put("workId", new TableInfo.Column("workId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("workPicPath", new TableInfo.Column("workPicPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                TableInfo expected = new TableInfo("works", columns, new HashSet<>(), new HashSet<>());
                TableInfo found = TableInfo.read(db, "works");
                // On a mismatch, validation returns false with both descriptions, and
                // RoomOpenHelper then throws an IllegalStateException carrying this message.
                return expected.equals(found)
                        ? new RoomOpenHelper.ValidationResult(true, null)
                        : new RoomOpenHelper.ValidationResult(false, "works: expected " + expected + " found " + found);
            }
        };
        // The same hash is passed as both the identity hash and the legacy hash, so either stored
        // form matches.
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(configuration, delegate, IDENTITY_HASH, IDENTITY_HASH);
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views; only works is observed.
        return new InvalidationTracker(this, new HashMap<String, String>(), new HashMap<String, Set<String>>(), "works");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `works`");
            // Without this call, endTransaction rolls the delete back.
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public WorkDao workDao() {
        // Double-checked on this instance, so one WorkDaoImpl is shared per database.
        if (workDao == null) {
            synchronized (this) {
                if (workDao == null) {
                    workDao = new WorkDaoImpl(this);
                }
            }
        }
        return workDao;
    }
}
