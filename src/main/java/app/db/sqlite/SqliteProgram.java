/*
 * Binds typed values to the numbered parameters of a compiled SQL program; SqliteSimpleQuery fills
 * them from index 1 upward.
 */
package app.db.sqlite;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {

    void bindLong(int index, long value);
    void bindBlob(int index, byte[] value);
    void bindString(int index, String value);
    void bindNull(int index);
    void bindDouble(int index, double value);
}
