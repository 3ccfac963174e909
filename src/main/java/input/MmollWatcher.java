package input;

import android.content.Context;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The glucose value of a diary entry in mmol/L: 1.1 to 33.3 mmol/L, the mg/dL range of MgdlWatcher
 * converted (HIGH is stored as 35.0 mmol/L).
 */
public class MmollWatcher extends NumberFieldWatcher {

    static final float MIN = 1.1f;
    static final float MAX = 33.3f;

    public MmollWatcher(Context context, MaterialEditText field, boolean valueManuallyChanged) {
        super(context, field, valueManuallyChanged);
    }

    @Override
    String check(float value) {
        return rangeError(value, MIN, MAX);
    }
}
