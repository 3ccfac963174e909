/*
 * Pools reusable buffers that record SQL argument bindings by 1-based index and later replay them
 * onto another program. obtain takes the smallest pooled buffer that fits or creates one, the bind
 * methods fill the typed arrays, bindTo copies indices 1 through count to a target, and release
 * returns the buffer to the pool, trimming it when it grows large. The static pool is shared and
 * guarded by synchronizing on it.
 */
package db.binding;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.db.sqlite.SqliteProgram;
import app.db.sqlite.SqliteQuery;

/**
 * Buffer for holding SQL query bindings. Optimized for reuse.
 */
public class BindBuffer implements SqliteQuery, SqliteProgram {
    /**
     * When the pool exceeds MAX_POOL entries it is cut back to TARGET_POOL by dropping the largest
     * capacities.
     */
    private static final int MAX_POOL = 15;
    private static final int TARGET_POOL = 10;

    // kinds of values bound at an index
    private static final int NULL = 1;
    private static final int LONG = 2;
    private static final int DOUBLE = 3;
    private static final int STRING = 4;
    private static final int BLOB = 5;

    /**
     * Keyed by capacity, so it holds at most one buffer per capacity.
     */
    static final TreeMap<Integer, BindBuffer> POOL =
            new TreeMap<>();

    final int capacity;
    private final int[] kinds;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;

    int count;
    private volatile String sql;

    private BindBuffer(int capacity) {
        this.capacity = capacity;
        // Sized capacity + 1 because binding indices start at 1; slot 0 is never read by bindTo.
        kinds = new int[capacity + 1];
        longs = new long[capacity + 1];
        doubles = new double[capacity + 1];
        strings = new String[capacity + 1];
        blobs = new byte[capacity + 1][];
    }

    public static BindBuffer obtain(String sql, int count) {
        synchronized (POOL) {
            // Smallest pooled capacity not below count; e.g. with capacities 4 and 8 pooled, a
            // request for 5 takes the 8 buffer.
            Map.Entry<Integer, BindBuffer> entry = POOL.ceilingEntry(count);
            if (entry != null) {
                POOL.remove(entry.getKey());
                BindBuffer buffer = entry.getValue();
                buffer.reset(sql, count);
                return buffer;
            }
        }

        BindBuffer buffer = new BindBuffer(count);
        buffer.reset(sql, count);
        return buffer;
    }

    private static void trimPool() {
        if (POOL.size() > MAX_POOL) {
            int delta = POOL.size() - TARGET_POOL;
            // Removes from the largest key down; e.g. 16 entries give delta 6, leaving the 10
            // smallest.
            Iterator<Integer> it = POOL.descendingKeySet().iterator();
            while (delta-- > 0) {
                it.next();
                it.remove();
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindNull(int index) {
        kinds[index] = NULL;
    }

    @Override
    public void bindLong(int index, long value) {
        kinds[index] = LONG;
        longs[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        kinds[index] = DOUBLE;
        doubles[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        kinds[index] = STRING;
        strings[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        kinds[index] = BLOB;
        blobs[index] = value;
    }

    @Override
    public void close() {
        // noop
    }

    @Override
    public void bindTo(SqliteProgram program) {
        for (int i = 1; i <= count; i++) {
            // An index whose kind was never set matches no case and is skipped.
            switch (this.kinds[i]) {
                case NULL:
                    program.bindNull(i);
                    break;
                case LONG:
                    program.bindLong(i, this.longs[i]);
                    break;
                case DOUBLE:
                    program.bindDouble(i, this.doubles[i]);
                    break;
                case STRING:
                    program.bindString(i, this.strings[i]);
                    break;
                case BLOB:
                    program.bindBlob(i, this.blobs[i]);
                    break;
            }
        }
    }

    /**
     * Only sql and count change; kinds and values written by an earlier user stay in the arrays.
     */
    void reset(String sql, int count) {
        this.sql = sql;
        this.count = count;
    }

    public void release() {
        synchronized (POOL) {
            // A pooled buffer of the same capacity is replaced by this one.
            POOL.put(capacity, this);
            trimPool();
        }
    }
}
