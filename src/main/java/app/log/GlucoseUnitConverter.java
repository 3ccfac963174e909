package app.log;

/**
 * Converts glucose values between mg/dL and mmol/L with 18.0182 mg/dL per mmol/L (the factor the
 * graph views use). Each unit keeps its own precision: mg/dL values are whole numbers, mmol/L
 * values have one decimal, so 70 mg/dL is 3.9 mmol/L and 630 mg/dL is 35.0 mmol/L.
 */
public final class GlucoseUnitConverter {

    /** mg/dL per mmol/L of glucose (molar mass 180.182 g/mol). */
    public static final float MGDL_PER_MMOLL = 18.0182f;

    private GlucoseUnitConverter() {
    }

    /** mg/dL to mmol/L, rounded to one decimal. */
    public static float mgdlToMmoll(int mgdl) {
        return Math.round(mgdl / MGDL_PER_MMOLL * 10f) / 10f;
    }

    /** Same as {@link #mgdlToMmoll(int)}. */
    public static float toMmoll(int mgdl) {
        return mgdlToMmoll(mgdl);
    }

    /** Same as {@link #mgdlToMmoll(int)}. */
    public static float toMmolL(int mgdl) {
        return mgdlToMmoll(mgdl);
    }

    /** mmol/L to whole mg/dL. */
    public static int mmollToMgdl(float mmoll) {
        return Math.round(mmoll * MGDL_PER_MMOLL);
    }

    /** mmol/L to whole mg/dL, as a float (the limit dialogs keep the value in a float). */
    public static float toMgdl(float mmoll) {
        return mmollToMgdl(mmoll);
    }

    /**
     * The stored value of a BLE glucose record (whole mg/dL) as a concentration in mmol/L, not
     * rounded (the caller rounds it to one decimal).
     */
    public static float fromRaw(int mgdl) {
        return mgdl / MGDL_PER_MMOLL;
    }

    /** A concentration in mmol/L as the stored value of a BLE glucose record (whole mg/dL). */
    public static int toRaw(float mmoll) {
        return mmollToMgdl(mmoll);
    }
}
