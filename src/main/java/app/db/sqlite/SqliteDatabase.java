/*
 * Declares the database operations the rest of the code uses. A transaction runs from
 * beginTransaction to endTransaction. SQL runs either as a compiled statement or as a query whose
 * arguments a SqliteQuery binds, with optional cancellation.
 */
package app.db.sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {
    boolean isOpen();
    String getPath();
    boolean inTransaction();
    List<Pair<String, String>> getAttachedDbs();

    void beginTransaction();
    void setTransactionSuccessful();
    void endTransaction();

    SqliteStatement compileStatement(String sql);
    void execSQL(String sql);
    void execSQL(String sql, Object[] bindArgs);
    Cursor rawQuery(String sql);
    Cursor query(SqliteQuery query);
    Cursor query(SqliteQuery query, CancellationSignal signal);
}
