/*
 * Binds positional parameters of a compiled SQL program by value type, and can be closed when
 * finished.
 */
package app.db;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {

    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);
}
