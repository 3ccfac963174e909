package input;

import android.content.Context;

import com.prirorio.esysta.R;
import com.rengwuxian.materialedittext.MaterialEditText;

/**
 * The insulin dose of a diary entry: more than 0 and less than 100 units (DecimalInputFilter allows
 * two digits and one decimal). The placeholder of an interrupted injection is no error: it stands
 * for a dose that was not given and is stored as no value.
 */
public class InsulinValueWatcher extends NumberFieldWatcher {

    public InsulinValueWatcher(Context context, MaterialEditText field, boolean valueManuallyChanged) {
        super(context, field, valueManuallyChanged);
    }

    @Override
    String validate(String text) {
        if (text.equals(context.getString(R.string.item_application_interrupted))) {
            return null;
        }
        return super.validate(text);
    }

    @Override
    String check(float value) {
        return value > 0 && value < 100 ? null : invalid();
    }
}
