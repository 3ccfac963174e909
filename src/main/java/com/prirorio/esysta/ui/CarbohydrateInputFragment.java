/*
 * Fragment for entering or editing one carbohydrate amount, in the unit chosen in the preferences.
 * onCreate picks the hint and unit text, onCreateView inflates the value field into the parent's
 * stub and fills it from an existing item, and save validates and parses the text into values
 * before calling InputFragment.save. The text watchers and the input filter are attached only
 * between onResume and onPause.
 */
package com.prirorio.esysta.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Carbohydrate;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;
import com.rengwuxian.materialedittext.MaterialEditText;

import input.CarbohydrateInputFilter;
import input.ValueTextWatcher;
import app.log.AppPreferences;
import app.log.FloatFormatter;

import java.text.ParseException;

public class CarbohydrateInputFragment extends InputFragment {

    private String hintText;
    private String unitLabel;

    private Carbohydrate carbohydrate;
    /**
     * Value loaded from the existing item; save compares against it to tell whether the user
     * changed the amount.
     */
    private float originalValue;
    private MaterialEditText valueEditText;
    private ValueTextWatcher valueWatcher;

    @Override
    int getTitleResId() {
        return R.string.headline_carbohydrates_delete;
    }

    @Override
    int getHeadlineResId() {
        // carbohydrate is set only after createItem has loaded an existing row, so a non-null
        // value selects the edit headline.
        return carbohydrate != null ? R.string.headline_carbohydrates_edit : R.string.headline_carbohydrates;
    }

    @Override
    Item createItem(Cursor cursor) {

        carbohydrate = Carbohydrate.fromCursor(cursor);
        return carbohydrate;

    }

    @Override
    void save() {

        // valid, values and valueManuallyChanged come from InputFragment. An empty field, or one
        // that already shows an error, marks the input invalid, but super.save still runs.
        Editable value = valueEditText.getText();
        if (TextUtils.isEmpty(value)) {
            valueEditText.setError(getString(R.string.error_missing));
            valid = false;
        }
        if (!TextUtils.isEmpty(valueEditText.getError())) {
            valid = false;
        }

        if  (valid) {

            float floatValue;
            try {
                floatValue = FloatFormatter.parse(value.toString());
            } catch  (ParseException e) {
                return;
            }

            // A new entry always counts as manually entered. An edited entry counts only if the
            // number differs from the loaded one or a change was already flagged. Example: loaded
            // 12, text parses to 12, so the flag stays as it was; text 15 sets it.
            if  (carbohydrate == null) {
                valueManuallyChanged = true;
            } else {
                valueManuallyChanged = valueManuallyChanged || (floatValue != originalValue);
            }

            values.put("kind", Item.Kind.CARBOHYDRATE.name());
            values.put("carbohydrate_value", floatValue);

        }

        super.save();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Profile.CarbohydrateUnit unit = AppPreferences.getCarbohydrateUnit(getContext());
        // Three cases follow: BE uses the bu strings, KHE the cu strings, and any other unit uses
        // grams.
        boolean measuredInBu = unit == Profile.CarbohydrateUnit.BE;
        boolean measuredInKhe = AppPreferences.getCarbohydrateUnit(getContext()) == Profile.CarbohydrateUnit.KHE;

        if  (measuredInBu) {
            hintText = getString(R.string.hint_carbohydrate_unit_bu);
            unitLabel = getString(R.string.carbohydrate_unit_bu);
        } else if  (measuredInKhe) {
            hintText = getString(R.string.hint_carbohydrate_unit_cu);
            unitLabel = getString(R.string.carbohydrate_unit_cu);
        } else {
            hintText = getString(R.string.hint_carbohydrate_unit_g);
            unitLabel = getString(R.string.carbohydrate_unit_g);
        }

    }

    @Override
    public void onClick(View view) {
        if  (view.getId() == R.id.value_locked_view) {
            showLockedMessage();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View superView = super.onCreateView(inflater, container, savedInstanceState);

        ViewStub stub = superView.findViewById(R.id.stub);
        stub.setLayoutResource(R.layout.fragment_carbohydrates_input);
        View view = stub.inflate();

        valueEditText = view.findViewById(R.id.value);
        valueEditText.setHint(hintText);
        valueEditText.setFloatingLabelText(hintText);
        valueWatcher = new ValueTextWatcher(getContext(), valueEditText);
        View valueLockedView = view.findViewById(R.id.value_locked_view);
        valueLockedView.setOnClickListener(this);
        TextView valueUnitTextView = view.findViewById(R.id.value_unit);
        valueUnitTextView.setText(unitLabel);

        // Only when editing. For a locked item the field is disabled and the overlay is shown, and
        // onClick turns a tap on the overlay into the locked message.
        if (carbohydrate != null) {
            if (locked) {
                valueEditText.setEnabled(false);
                valueLockedView.setVisibility(View.VISIBLE);
            }
            originalValue = carbohydrate.getValue();
            // The text is set before onResume adds the watchers and the filter, so they do not see
            // this initial value.
            valueEditText.setText(FloatFormatter.format(originalValue));
        }

        return superView;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here because onResume adds them again; without this, each resume would attach
        // another copy.
        valueEditText.removeTextChangedListener(textWatcher);
        valueEditText.removeTextChangedListener(valueWatcher);
        valueEditText.setFilters(new InputFilter[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        valueEditText.addTextChangedListener(textWatcher);
        valueEditText.addTextChangedListener(valueWatcher);
        valueEditText.setFilters(new InputFilter[]{new CarbohydrateInputFilter()});
    }
}
