package input;

import android.content.Context;

import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The carbohydrate value of a diary entry (g, BE or KHE): more than 0 and less than 1000
 * (CarbohydrateInputFilter allows three digits and two decimals).
 */
public class ValueTextWatcher extends NumberFieldWatcher {

    public ValueTextWatcher(Context context, MaterialEditText field) {
        super(context, field);
    }

    @Override
    String check(float value) {
        return value > 0 && value < 1000 ? null : invalid();
    }
}
