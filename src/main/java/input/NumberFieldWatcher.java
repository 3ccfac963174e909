package input;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.prirorio.esysta.R;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;

import app.log.FloatFormatter;

/**
 * Base of the value and limit watchers. After each change it puts an error on the field when the
 * text is no number or breaks the field's rule, and clears the error otherwise. An empty field gets
 * no error: the screens decide about it (save() asks for a value, sign-up and the limit dialogs
 * take the hint).
 */
abstract class NumberFieldWatcher implements TextWatcher {

    final Context context;
    final MaterialEditText field;
    private final boolean marksManualInput;

    NumberFieldWatcher(Context context, MaterialEditText field) {
        this.context = context;
        this.field = field;
        this.marksManualInput = false;
    }

    /**
     * For the value of a diary entry: the helper text "entered by hand" shows what save() stores as
     * value_manually_changed, from the start when the loaded entry already counts as changed by
     * hand, else from the first edit.
     */
    NumberFieldWatcher(Context context, MaterialEditText field, boolean valueManuallyChanged) {
        this.context = context;
        this.field = field;
        this.marksManualInput = true;
        if (valueManuallyChanged) {
            markManualInput();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (marksManualInput) {
            markManualInput();
        }
        field.setError(TextUtils.isEmpty(text) ? null : validate(text.toString()));
    }

    /** The error for a non-empty text, or null when it is fine. */
    String validate(String text) {
        float value;
        try {
            value = FloatFormatter.parse(text);
        } catch (ParseException e) {
            return invalid();
        }
        return check(value);
    }

    /** The error for a typed number, or null. */
    abstract String check(float value);

    String invalid() {
        return context.getString(R.string.error_invalid_value);
    }

    /** min and max are allowed values. */
    String rangeError(float value, float min, float max) {
        if (value >= min && value <= max) {
            return null;
        }
        return context.getString(R.string.error_value_range, FloatFormatter.format(min), FloatFormatter.format(max));
    }

    private void markManualInput() {
        field.setHelperText(context.getString(R.string.item_source_manual_input));
    }
}
