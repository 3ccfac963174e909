package app.log;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Evaluation;

/**
 * Reads the evaluations and their details through the app's content provider
 * (content://com.prirorio.esysta.provider/evaluations and .../evaluations/details). The date
 * column holds epoch milliseconds (Evaluation.toContentValues); evaluations come newest first.
 */
public final class EvaluationDao {

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    static final String ARG_END_MILLIS = "end_millis";
    static final String ARG_DAYS = "days";

    private EvaluationDao() {
    }

    /** The evaluations dated from minMillis to maxMillis (both included), newest first. */
    public static Cursor queryEvaluations(Context context, long minMillis, long maxMillis) {
        return context.getContentResolver().query(EsystaContract.EvaluationsContract.CONTENT_URI,
                EsystaContract.EvaluationsContract.PROJECTION, rangeSelection(),
                rangeArgs(minMillis, maxMillis), "date DESC");
    }

    /** The detail rows of one evaluation (by its _id), in stored order. */
    public static Cursor queryDetails(Context context, long evaluationId) {
        return context.getContentResolver().query(EsystaContract.EvaluationDetailsContract.CONTENT_URI,
                EsystaContract.EvaluationDetailsContract.PROJECTION, "evaluation_id = ?",
                new String[]{String.valueOf(evaluationId)}, "_id ASC");
    }

    /**
     * The detail rows of the evaluations whose _id lies from minId to maxId, grouped by evaluation
     * (the table screen reads them in blocks, one block per evaluation).
     */
    public static Cursor queryEvaluationDetails(Context context, long minId, long maxId) {
        return context.getContentResolver().query(EsystaContract.EvaluationDetailsContract.CONTENT_URI,
                EsystaContract.EvaluationDetailsContract.PROJECTION, "evaluation_id >= ? AND evaluation_id <= ?",
                new String[]{String.valueOf(minId), String.valueOf(maxId)}, "evaluation_id DESC, _id ASC");
    }

    /**
     * The date of the newest evaluation with a result, where a result is one of the first
     * colorCount traffic-light colours after GREY (3: GREEN, YELLOW or RED, i.e. every valid
     * evaluation). 0 when there is none. The calendar pager starts at this day.
     */
    public static long getStartMillis(Context context, int colorCount) {
        Evaluation.Color[] colors = Evaluation.Color.values();
        int count = Math.max(0, Math.min(colorCount, colors.length - 1));
        if (count == 0) {
            return 0L;
        }
        StringBuilder selection = new StringBuilder("color IN (");
        String[] args = new String[count];
        for (int i = 0; i < count; i++) {
            selection.append(i == 0 ? "?" : ", ?");
            args[i] = colors[i + 1].name();
        }
        selection.append(')');
        Cursor cursor = context.getContentResolver().query(EsystaContract.EvaluationsContract.CONTENT_URI,
                EsystaContract.EvaluationsContract.PROJECTION, selection.toString(), args, "date DESC");
        if (cursor == null) {
            return 0L;
        }
        try {
            return cursor.moveToFirst() ? Evaluation.getDateFromCursor(cursor) : 0L;
        } finally {
            cursor.close();
        }
    }

    /** The table screen's name for {@link #getStartMillis(Context, int)}: its scroll target. */
    public static long getEarliestDate(Context context, int colorCount) {
        return getStartMillis(context, colorCount);
    }

    /** Loader arguments for the days days up to endMillis. */
    public static Bundle createLoaderArgs(long endMillis, int days) {
        Bundle args = new Bundle();
        args.putLong(ARG_END_MILLIS, endMillis);
        args.putInt(ARG_DAYS, days);
        return args;
    }

    /**
     * A loader of the evaluations in the window of {@link #createLoaderArgs(long, int)}, newest
     * first. It reloads when the evaluations change, at most once per throttleSeconds, so a sync
     * that stores many rows does not reload for each of them.
     */
    public static Loader<Cursor> createLoader(Context context, Bundle args, int throttleSeconds) {
        long endMillis = args.getLong(ARG_END_MILLIS);
        long startMillis = endMillis - args.getInt(ARG_DAYS) * DAY_MILLIS;
        CursorLoader loader = new CursorLoader(context, EsystaContract.EvaluationsContract.CONTENT_URI,
                EsystaContract.EvaluationsContract.PROJECTION, rangeSelection(),
                rangeArgs(startMillis, endMillis), "date DESC");
        loader.setUpdateThrottle(throttleSeconds * 1000L);
        return loader;
    }

    // The date column has TEXT affinity, so the bounds are compared as text: equal-length digit
    // strings (13 digits for every date from 2001 to 2286) order like the numbers.
    private static String rangeSelection() {
        return "date >= ? AND date <= ?";
    }

    private static String[] rangeArgs(long minMillis, long maxMillis) {
        return new String[]{String.valueOf(minMillis), String.valueOf(maxMillis)};
    }
}
