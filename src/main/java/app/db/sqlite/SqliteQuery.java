/*
 * Pairs SQL text with a step that binds its arguments to a program.
 */
package app.db.sqlite;

public interface SqliteQuery {
    String getSql();
    void bindTo(SqliteProgram statement);
}
