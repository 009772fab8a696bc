/*
 * Declares the operations used on an SQLite database: begin, mark-successful and end for
 * transactions, statement compilation, SQL execution with or without bind arguments, cursor
 * queries with optional cancellation, and state checks such as path, open status and write-ahead
 * logging.
 */
package app.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {

    void beginTransaction();

    SqliteStatement compileStatement(String sql);

    void endTransaction();

    void execSQL(String sql, Object[] bindArgs);

    void execSQLNoArgs(String sql);

    List<Pair<String, String>> getAttachedDatabases();

    String getPath();

    boolean inTransaction();

    boolean isOpen();

    boolean isWriteAheadLoggingEnabled();

    Cursor query(SqliteQuery query);

    Cursor queryWithCancellation(SqliteQuery query, CancellationSignal cancellationSignal);

    Cursor rawQuery(String sql);

    void setTransactionSuccessful();

    void yieldIfContended();
}
