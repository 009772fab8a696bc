/*
 * Supplies SQL text and binds its placeholder values onto a program.
 */
package app.db;

/**
 * A query with its SQL and the values bound to its placeholders.
 */
public interface SqliteQuery {
    String getSql();

    void bindTo(SqliteProgram program);
}
