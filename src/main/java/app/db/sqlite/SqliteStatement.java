/*
 * Adds execution to a bindable program: one call runs an insert, the other an update or delete.
 */
package app.db.sqlite;

public interface SqliteStatement extends SqliteProgram {
    long executeInsert();
    int executeUpdateDelete();
}
