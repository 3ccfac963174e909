package input;

import android.content.Context;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The glucose value of a diary entry in mg/dL. A typed reading lies in the meters' range of 20 to
 * 600 mg/dL; readings beyond it are entered as LOW or HIGH (HIGH is stored as 630 mg/dL).
 */
public class MgdlWatcher extends NumberFieldWatcher {

    static final float MIN = 20;
    static final float MAX = 600;

    public MgdlWatcher(Context context, MaterialEditText field, boolean valueManuallyChanged) {
        super(context, field, valueManuallyChanged);
    }

    @Override
    String check(float value) {
        return rangeError(value, MIN, MAX);
    }
}
