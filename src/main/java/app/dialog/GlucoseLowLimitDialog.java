/*
 * Lets the user set the low glucose limit in the unit chosen in preferences, then posts the
 * accepted value, always in mg/dL, as a Threshold event. onCreateDialog prefills the stored limit,
 * installs the unit's filter and low-limit watcher, and adds a confirm switch. onResume replaces
 * the OK button's click handling so that failed checks keep the dialog open. Pressing OK with an
 * empty field uses the hint value.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Profile;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;

import app.events.Threshold;
import app.log.AppPreferences;
import app.log.FloatFormatter;
import app.log.GlucoseUnitConverter;
import input.MgdlLowLimitWatcher;
import input.MgdlLimitFilter;
import input.MmollLowLimitWatcher;
import input.MmollLimitFilter;

public class GlucoseLowLimitDialog extends OptionsDialog {

        public static final String TAG = "t";
        private MaterialEditText valueEdit;
        /**
         * True when the preferred unit is mmol/L. It decides the hint, filter and watcher, and
         * whether input is converted to mg/dL before posting.
         */
        private boolean mmollUnit;
        private SwitchCompat confirmSwitch;
        private TextView switchErrorView;

        @Override
        public void onResume() {
            super.onResume();
            // By onResume the dialog is shown, so getButton returns the real button. Setting a
            // View listener here replaces the builder's handling, which would close the dialog on
            // any click.
            final AlertDialog dialog = (AlertDialog) getDialog();

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        CharSequence value = valueEdit.getText();
                        // An empty field falls back to the hint: 70 for mg/dL or 3.9 for mmol/L.
                        if (TextUtils.isEmpty(value)) {
                            value = valueEdit.getHint();
                        }
                        // A ParseException skips the rest of the handler and leaves the dialog
                        // open with no message.
                        float mgdlValue = FloatFormatter.parse(value.toString());
                        if (mmollUnit) {
                            mgdlValue = GlucoseUnitConverter.toMgdl(mgdlValue);
                        }
                        // do nothing while the edittext shows an error
                        if (TextUtils.isEmpty(valueEdit.getError())) {
                            if (!confirmSwitch.isChecked()) {
                                // The comparison uses the converted mg/dL value. An unconfirmed 60
                                // mg/dL gets the minimum-reference message, while 63 or more, such
                                // as 200, gets the maximum-reference one.
                                if (mgdlValue < 63) {
                                    switchErrorView.setText(getString(R.string.confirm_error_min_reference_value));
                                } else {
                                    switchErrorView.setText(getString(R.string.confirm_error_max_reference_value));
                                }
                                switchErrorView.setVisibility(View.VISIBLE);
                            } else {
                                dismiss();
                                // The posted value is mg/dL truncated by the int cast, so 70.9
                                // becomes 70.
                                Application.getInstance().getRepository().post(new Threshold((int) mgdlValue));
                            }
                        }
                    } catch (ParseException ignore) {}
                }
            });

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            mmollUnit = Profile.GlucoseUnit.MMOLL == AppPreferences.getGlucoseUnit(getContext());
            // The stored limit is in mg/dL and is converted for display when mmol/L is used.
            int oldLimit = AppPreferences.getGlucoseLimitLow(getContext());

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.pref_title_glucose_low_limit);

            View limitView = View.inflate(getContext(), R.layout.dialog_glucose_limit, null);
            valueEdit = (MaterialEditText) limitView.findViewById(R.id.edit_text);
            TextView format = (TextView) limitView.findViewById(android.R.id.text1);
            switchErrorView = (TextView) limitView.findViewById(R.id.reference_switch_error_textview);

            confirmSwitch = (SwitchCompat) limitView.findViewById(R.id.confirm_reference_value_switch);
            confirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        switchErrorView.setVisibility(View.GONE);
                    }
                }
            });

            int text;
            if (mmollUnit) {
                valueEdit.setHint(FloatFormatter.format(3.9f));
                valueEdit.append(FloatFormatter.format(GlucoseUnitConverter.toMmoll(oldLimit)));
                valueEdit.setFilters(new InputFilter[]{new MmollLimitFilter()});
                valueEdit.addTextChangedListener(new MmollLowLimitWatcher(getContext(), valueEdit, null, confirmSwitch));
                text = R.string.glucose_unit_mmoll;
            } else {
                valueEdit.setHint(FloatFormatter.format(70f));
                valueEdit.append(FloatFormatter.format(oldLimit));
                valueEdit.setFilters(new InputFilter[]{new MgdlLimitFilter()});
                valueEdit.addTextChangedListener(new MgdlLowLimitWatcher(getContext(), valueEdit, null, confirmSwitch));
                text = R.string.glucose_unit_mgdl;
            }
            format.setText(text);

            valueEdit.requestFocus();

            builder.setView(limitView);

            // Both buttons use this class's empty onClick. OK is rewired in onResume, and Cancel
            // only closes the dialog.
            builder.setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, this);

            Dialog dialog = builder.create();
            // The keyboard opens at once, since the value field has just requested focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }

}
