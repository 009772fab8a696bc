/*
 * Compiled statement that, once bound, runs an insert or an update/delete.
 */
package app.db;

public interface SqliteStatement extends SqliteProgram {
    long executeInsert();

    int executeUpdateDelete();
}
