package input;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;

import androidx.appcompat.widget.SwitchCompat;

import com.prirorio.esysta.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;

import app.log.AppPreferences;
import app.log.FloatFormatter;

/**
 * Base of the glucose limit watchers (sign-up and the limit dialogs). A limit lies in the range of a
 * typed reading, and the low limit lies below the high one. The other limit is the other field
 * (its hint while it is empty, as the screens then submit the hint) or, without another field, the
 * stored limit. Each change also unchecks the switch that confirms the limit with the doctor, since
 * a confirmation is given for the value shown, and the switch can only be used while the limit is
 * valid.
 */
abstract class LimitWatcher extends NumberFieldWatcher {

    private final MaterialEditText other;
    private final SwitchCompat confirmSwitch;
    private final boolean low;
    private final float min;
    private final float max;

    LimitWatcher(Context context, MaterialEditText field, MaterialEditText other, SwitchCompat confirmSwitch,
                 boolean low, float min, float max) {
        super(context, field);
        this.other = other;
        this.confirmSwitch = confirmSwitch;
        this.low = low;
        this.min = min;
        this.max = max;
    }

    /** A stored limit (whole mg/dL) in this field's unit. */
    abstract float fromMgdl(int mgdl);

    @Override
    public void afterTextChanged(Editable text) {
        super.afterTextChanged(text);
        confirmSwitch.setChecked(false);
        confirmSwitch.setEnabled(TextUtils.isEmpty(field.getError()));
    }

    @Override
    String check(float value) {
        String error = rangeError(value, min, max);
        if (error != null) {
            return error;
        }
        Float otherLimit = otherLimit();
        if (otherLimit == null) {
            return null;
        }
        if (low ? value >= otherLimit : value <= otherLimit) {
            return orderError(low);
        }
        // The pair is in order now, so an order error left on the other field is over.
        if (other != null && TextUtils.equals(other.getError(), orderError(!low))) {
            other.setError(null);
        }
        return null;
    }

    private String orderError(boolean lowLimit) {
        return context.getString(lowLimit ? R.string.error_low_limit_order : R.string.error_high_limit_order);
    }

    private Float otherLimit() {
        if (other == null) {
            return fromMgdl(low ? AppPreferences.getGlucoseLimitHigh(context) : AppPreferences.getGlucoseLimitLow(context));
        }
        CharSequence text = TextUtils.isEmpty(other.getText()) ? other.getHint() : other.getText();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return FloatFormatter.parse(text.toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
