package app.log;

import android.content.Context;
import android.text.TextUtils;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;

/**
 * The pen facts of the insulin preparations offered for the TalriNia pen module (the Sanofi
 * preparation lists R.array.insulin_rapid_preparations_sanofi and
 * R.array.insulin_basal_preparations_sanofi): the colour of each preparation's pen, as an
 * Insulin.Color ordinal, and the insulin dose of one dial increment of the pen. The lists are
 * localised, so a name is looked up through the context. Names not in the lists get
 * Insulin.Color.NONE and one unit per increment (the default the database gives a pen).
 */
public final class InsulinUtils {

    /** Pen colour of each entry of R.array.insulin_rapid_preparations_sanofi, in list order. */
    private static final Insulin.Color[] RAPID_COLORS = {
            Insulin.Color.COSMIC_COBALT,  // insulin glulisine
            Insulin.Color.CAMEL_RED,      // insulin lispro 100 U/ml
            Insulin.Color.BURNING_COALS   // human insulin (regular)
    };
    /** Pen colour of each entry of R.array.insulin_basal_preparations_sanofi, in list order. */
    private static final Insulin.Color[] BASAL_COLORS = {
            Insulin.Color.POMPADOUR,      // insulin glargine 100 U/ml
            Insulin.Color.PALM_TREE       // insulin glargine 300 U/ml
    };
    /** Units per dial increment of each rapid pen: every one dials whole units. */
    private static final float[] RAPID_DOSE_PER_INCREMENT = {1f, 1f, 1f};
    /** Units per dial increment of each basal pen: every one dials whole units. */
    private static final float[] BASAL_DOSE_PER_INCREMENT = {1f, 1f};

    /** Units per increment of a pen whose preparation is not listed. */
    private static final float DEFAULT_DOSE_PER_INCREMENT = 1f;

    private InsulinUtils() {
    }

    /** The Insulin.Color ordinal of the pen of the preparation, NONE's for an unknown name. */
    public static int getColorIndex(Context context, String preparation) {
        int index = indexIn(context, R.array.insulin_rapid_preparations_sanofi, preparation);
        if (index >= 0 && index < RAPID_COLORS.length) {
            return RAPID_COLORS[index].ordinal();
        }
        index = indexIn(context, R.array.insulin_basal_preparations_sanofi, preparation);
        if (index >= 0 && index < BASAL_COLORS.length) {
            return BASAL_COLORS[index].ordinal();
        }
        return Insulin.Color.NONE.ordinal();
    }

    /** Same as {@link #getColorIndex(Context, String)}. */
    public static int getColor(Context context, String preparation) {
        return getColorIndex(context, preparation);
    }

    /** Same as {@link #getColorIndex(Context, String)}. */
    public static int getPreparationColor(Context context, String preparation) {
        return getColorIndex(context, preparation);
    }

    /** Insulin units of one dial increment of the preparation's pen. */
    public static Float getDosePerIncrement(Context context, String preparation) {
        int index = indexIn(context, R.array.insulin_rapid_preparations_sanofi, preparation);
        if (index >= 0 && index < RAPID_DOSE_PER_INCREMENT.length) {
            return RAPID_DOSE_PER_INCREMENT[index];
        }
        index = indexIn(context, R.array.insulin_basal_preparations_sanofi, preparation);
        if (index >= 0 && index < BASAL_DOSE_PER_INCREMENT.length) {
            return BASAL_DOSE_PER_INCREMENT[index];
        }
        return DEFAULT_DOSE_PER_INCREMENT;
    }

    private static int indexIn(Context context, int arrayId, String preparation) {
        if (context == null || TextUtils.isEmpty(preparation)) {
            return -1;
        }
        String[] names = context.getResources().getStringArray(arrayId);
        String wanted = preparation.trim();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(wanted)) {
                return i;
            }
        }
        return -1;
    }
}
