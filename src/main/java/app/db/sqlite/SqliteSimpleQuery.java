/*
 * Holds SQL text and an optional argument array, and binds the arguments in array order to a
 * program's parameters when bindTo is called. Each argument's runtime type picks one bind call:
 * null, byte arrays, strings, floats and doubles, the integer types and booleans each have a path.
 */
package app.db.sqlite;

final public class SqliteSimpleQuery implements SqliteQuery {

    private final String sql;
    private final Object[] bindArgs;

    public SqliteSimpleQuery(String sql) {
        this(sql, null);
    }

    public SqliteSimpleQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    static public void bindAll(SqliteProgram statement, Object[] args) {
        // A null array binds nothing, so the one-argument constructor gives a query with no
        // parameters bound.
        if (null == args) {
            return;
        }
        // bind indices are 1-based
        int index = 1;
        // Array slot k goes to parameter k+1; for {"a", 5}, "a" binds at 1 and 5 at 2.
        for (Object arg : args) {
            bindArgument(statement, index++, arg);
        }
    }

    private static void bindArgument(
            SqliteProgram statement, int index, Object arg) {
        if (null == arg) {
            statement.bindNull(index);
            return;
        }
        if (arg instanceof byte[]) {
            statement.bindBlob(index, (byte[]) arg);
            return;
        }
        double real;
        // Float and Double share the bindDouble call at the end; a Float is widened to double
        // first.
        if (arg instanceof Float) {
            real = ((Float) arg).floatValue();
        } else if (arg instanceof Double) {
            real = (double) arg;
        } else {
            // Each integer type, and Boolean, is widened to long and bound with bindLong; a String
            // returns early through bindString.
            long value;
            if (arg instanceof Long) {
                value = (long) arg;
            } else if (arg instanceof Integer) {
                value = (int) arg;
            } else if (arg instanceof Short) {
                value = (short) arg;
            } else if (arg instanceof Byte) {
                value = (byte) arg;
            } else if (arg instanceof String) {
                statement.bindString(index, (String) arg);
                return;
            } else if (arg instanceof Boolean) {
                // true binds as 1 and false as 0.
                value = (Boolean) arg ? 1 : 0;
            } else {
                // Any other type, such as Character, fails here, and the message carries the
                // parameter index.
                throw new IllegalArgumentException(
                        "Cannot bind " + arg + " at index " + index
                                + " Supported types: null, byte[], float, double, long, int, short,"
                                + " byte, string");
            }
            statement.bindLong(index, value);
            return;
        }
        statement.bindDouble(index, real);
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void bindTo(SqliteProgram statement) {
        bindAll(statement, bindArgs);
    }
}
