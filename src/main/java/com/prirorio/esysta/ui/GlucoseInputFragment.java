/*
 * Glucose entry form built on InputFragment. It inflates its own fields into the base layout's
 * stub and lets the user choose how the value is given (mmol/L, mg/dL, low or high) and a mark. On
 * save it writes the glucose columns into the shared values before handing over to the base save.
 * When the base loads an existing entry it calls createItem, which stores the glucose here so
 * onCreateView can prefill the value, the selections and the locks. New positions arrive through
 * Bucket and Sequence bus events, and saved selections override loaded ones after recreation.
 */
package com.prirorio.esysta.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Glucose;
import com.prirorio.esysta.entity.Item;
import com.prirorio.esysta.entity.Profile;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ItemSelectedDialog;
import app.dialog.ModePickerDialog;

import app.events.Bucket;
import app.events.Sequence;

import input.MgdlLimitFilter;
import input.MgdlWatcher;
import input.MmollLimitFilter;
import input.MmollWatcher;

import app.log.AppPreferences;
import app.log.DialogHelper;
import app.log.FloatFormatter;
import app.log.GlucoseUnitConverter;

import java.text.ParseException;

public class GlucoseInputFragment extends InputFragment {

  /**
   * True when the preferred unit is mmol/L. It picks the default value-as position and the first
   * filter set.
   */
  private boolean useMmoll;
  private MaterialEditText valueEdit;

  /**
   * One filter array and one watcher per unit, built once in onCreateView so that applyValueAs can
   * swap them without allocating.
   */
  private InputFilter[] mmollFilters;
  private InputFilter[] mgdlFilters;
  private MmollWatcher mmollWatcher;
  private MgdlWatcher mgdlWatcher;

  private String[] valueAsItems;
  private String[] markItems;
  private MaterialEditText valueAsView;
  private MaterialEditText markView;
  /**
   * MIN_VALUE matches no enum ordinal, so the first selectValueAs or selectMark call always writes
   * the label.
   */
  private int valueAsSelection = Integer.MIN_VALUE;
  private int markSelection = Integer.MIN_VALUE;
  /**
   * Copied from the loaded glucose; while true, the mark dialog is not offered.
   */
  private boolean markLocked;
  /**
   * Values of the loaded entry, kept so save can tell whether the value changed. mmollValue stays
   * null for new entries and for LOW or HIGH entries.
   */
  private int mgdlValue;
  private Float mmollValue;
  /**
   * Non-null only when an existing entry is being edited; save and the headline branch on this.
   */
  private Glucose glucose;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // These are read here because onCreateView indexes valueAsItems through selectValueAs.
    useMmoll = Profile.GlucoseUnit.MMOLL == AppPreferences.getGlucoseUnit(getContext());
    valueAsItems = getResources().getStringArray(R.array.glucose_values_as);
    markItems = getResources().getStringArray(R.array.glucose_marks);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base call inflates the shared layout, loads any existing item through createItem and
    // sets locked.
    View rootView = super.onCreateView(inflater, container, savedInstanceState);

    ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub);
    stub.setLayoutResource(R.layout.fragment_glucose_input);
    View view = stub.inflate();

    valueEdit = (MaterialEditText) view.findViewById(R.id.value);
    mmollFilters = new InputFilter[] { new MmollLimitFilter() };
    mgdlFilters = new InputFilter[] { new MgdlLimitFilter() };
    mmollWatcher = new MmollWatcher(getContext(), valueEdit, valueManuallyChanged);
    mgdlWatcher = new MgdlWatcher(getContext(), valueEdit, valueManuallyChanged);
    // Initial filter by preferred unit; when locked, applyValueAs does not replace it.
    valueEdit.setFilters(useMmoll ? mmollFilters : mgdlFilters);

    View valueLockedView = view.findViewById(R.id.value_locked_view);
    valueLockedView.setOnClickListener(this);

    valueAsView = (MaterialEditText) view.findViewById(R.id.value_as);

    View valueAsLockedView = view.findViewById(R.id.value_as_view);
    valueAsLockedView.setOnClickListener(this);

    markView = (MaterialEditText) view.findViewById(R.id.mark);

    View markLockedView = view.findViewById(R.id.mark_view);
    markLockedView.setOnClickListener(this);

    // glucose is already filled here when an entry is being edited, because super.onCreateView calls the
    // createItem override below.
    if (glucose == null) {
      // For a new entry, the value-as position follows the preferred unit and the mark starts as
      // UNMARKED.
      Glucose.ValueAs valueAs = useMmoll ? Glucose.ValueAs.MMOLL : Glucose.ValueAs.MGDL;
      selectValueAs(valueAs.ordinal());
      selectMark(Glucose.Mark.UNMARKED.ordinal());
    }
    else {
      Glucose.MeasurementStatus measurementStatus = glucose.getMeasurementStatus();

      if (Glucose.MeasurementStatus.VALID == measurementStatus) {
        Glucose.ValueAs valueAs = useMmoll ? Glucose.ValueAs.MMOLL : Glucose.ValueAs.MGDL;
        selectValueAs(valueAs.ordinal());

        // Both units are kept for the comparison in save, but the field shows only the preferred
        // one.
        mmollValue = glucose.getValueInMmoll();
        mgdlValue = glucose.getValueInMgdl();
        String value = FloatFormatter.format(useMmoll ? mmollValue : mgdlValue);
        valueEdit.setText(value);
      }
      else if (Glucose.MeasurementStatus.LOW == measurementStatus) {
        Glucose.ValueAs valueAs = Glucose.ValueAs.LOW;
        selectValueAs(valueAs.ordinal());
      }
      else if (Glucose.MeasurementStatus.HIGH == measurementStatus) {
        Glucose.ValueAs valueAs = Glucose.ValueAs.HIGH;
        selectValueAs(valueAs.ordinal());
      }

      selectMark(glucose.getMark().ordinal());

      markLocked = glucose.isMarkLocked();

      // locked was set by super.onCreateView from the loaded item.
      if (locked) {
        valueEdit.setEnabled(false);
        valueLockedView.setVisibility(View.VISIBLE);
        valueAsView.setEnabled(false);
      }

      if (markLocked) {
        markView.setEnabled(false);
      }
    }

    // Restored selections replace the loaded ones; a missing key falls back to the current
    // selection, which makes the call a no-op.
    if (savedInstanceState != null) {
      selectValueAs(savedInstanceState.getInt("value_as_selection", valueAsSelection));
      selectMark(savedInstanceState.getInt("mark_selection", markSelection));
    }

    // Runs after the selections are set, so valueAsSelection already equals the position and the
    // text filled at 111 is kept. Only enabled state, filter and watcher are applied.
    applyValueAs(valueAsSelection);

    return rootView;
  }

  /**
   * value_locked_view always shows the locked message. The other two views open their dialog only
   * when not locked, and unknown ids go to the base handler (date, time, delete).
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.value_locked_view:
        break;
      case R.id.value_as_view:
        if (!locked) {
          showValueAsDialog();
          return;
        }

        break;
      case R.id.mark_view:
        if (!markLocked) {
          showMarkDialog();
          return;
        }

        break;
      default:
        super.onClick(view);
        return;
    }

    showLockedMessage();
  }

  @com.squareup.otto.Subscribe public void onValueAsClickEvent(Bucket bucket) {

    // applyValueAs must run before selectValueAs. It compares the position against the old
    // selection to decide whether to clear the text, and after selectValueAs the two would always
    // match.
    int position = bucket.getSize();
    applyValueAs(position);
    selectValueAs(position);
  }

  @com.squareup.otto.Subscribe public void onMarkClickEvent(Sequence sequence) {

    int position = sequence.getValue();
    selectMark(position);
  }

  @Override Item createItem(Cursor cursor) {
    // Called from the base onCreateView before this class sets up its fields; caching the result
    // switches the form into edit mode.
    return glucose = Glucose.fromCursor(cursor);
  }

  /**
   * valid was reset to true by the menu handler just before this call.
   */
  @Override void save() {

    CharSequence valueText = valueEdit.getText();

    Glucose.ValueAs valueAs = Glucose.ValueAs.values()[valueAsSelection];

    // A typed value is needed only for the two numeric units. An error left on the field by a
    // watcher also blocks saving.
    if (Glucose.ValueAs.LOW != valueAs && Glucose.ValueAs.HIGH != valueAs) {
      if (TextUtils.isEmpty(valueText)) {
        valueEdit.setError(getString(R.string.error_missing));
        valid = false;
      }

      if (!TextUtils.isEmpty(valueEdit.getError())) {
        valid = false;
      }
    }

    if (valid) {
      float valueInMmoll = 0F;
      int valueInMgdl = 0;

      Glucose.MeasurementStatus measurementStatus = Glucose.MeasurementStatus.VALID;

      // A parse failure returns without calling super.save, so nothing is stored and no error
      // dialog is shown.
      if (Glucose.ValueAs.MMOLL == valueAs) {
        try {
          valueInMmoll = FloatFormatter.parse(valueText.toString());
          valueInMgdl = GlucoseUnitConverter.mmollToMgdl(valueInMmoll);
        }
        catch (ParseException e) {
          return;
        }
      }
      else if (Glucose.ValueAs.MGDL == valueAs) {
        try {
          valueInMgdl = Integer.parseInt(valueText.toString());
          valueInMmoll = GlucoseUnitConverter.mgdlToMmoll(valueInMgdl);
        }
        catch (NumberFormatException e) {
          return;
        }
      }
      else if (Glucose.ValueAs.LOW == valueAs) {
        measurementStatus = Glucose.MeasurementStatus.LOW;
      }
      else if (Glucose.ValueAs.HIGH == valueAs) {
        measurementStatus = Glucose.MeasurementStatus.HIGH;
        valueInMmoll = 35F;
        valueInMgdl = 630;
      }

      // True for new entries or when already flagged; otherwise only if the mg/dL value differs
      // and the mmol/L value differs or was never loaded. Example: a loaded LOW entry left as LOW
      // gives 0 == 0 for mg/dL, so the result stays false.
      valueManuallyChanged =
          glucose == null
              || valueManuallyChanged
              || (mgdlValue != valueInMgdl && (mmollValue == null || mmollValue != valueInMmoll));

      // Both counters grow only when a new entry is saved.
      if (glucose == null) {
        AppPreferences.incrementGlucoseCount(requireContext());
      }

      if (glucose == null) {
        AppPreferences.incrementInsulinGlucoseCount(requireContext());
      }

      Glucose.Mark mark = Glucose.Mark.values()[markSelection];
      values.put("kind", Item.Kind.GLUCOSE.name());
      values.put("glucose_value_mmoll", valueInMmoll);
      values.put("glucose_value_mgdl", valueInMgdl);
      values.put("glucose_mark", mark.name());
      // The mark lock is always written as 0 here, whatever markLocked holds.
      values.put("glucose_mark_locked", 0);
      values.put("glucose_measurement_status", measurementStatus.name());
      values.put("glucose_temperature_status",
          Glucose.TemperatureStatus.NONE.name());
    }

    // Called even when invalid, so the base adds its common columns and, with valid false, shows
    // the error dialog instead of saving.
    super.save();
  }

  @Override int getTitleResId() {
    // Title of the delete confirmation dialog built by the base.
    return R.string.headline_glucose_delete;
  }

  @Override int getHeadlineResId() {
    return glucose != null ? R.string.headline_glucose_edit : R.string.headline_glucose;
  }

  @Override public void onResume() {
    super.onResume();

    // The shared watcher notifies the host of changes. It is attached only after onCreateView has
    // filled the fields, so prefilled text does not count as a change.
    valueEdit.addTextChangedListener(textWatcher);
    valueAsView.addTextChangedListener(textWatcher);
    markView.addTextChangedListener(textWatcher);
  }

  @Override public void onPause() {
    super.onPause();

    valueEdit.removeTextChangedListener(textWatcher);
    valueEdit.setFilters(new InputFilter[] {});
    valueAsView.removeTextChangedListener(textWatcher);
    markView.removeTextChangedListener(textWatcher);
  }

  private void showValueAsDialog() {
    // The dialog receives the labels and the current position so it can mark the active choice.
    ItemSelectedDialog dialog = new ItemSelectedDialog();

    Bundle args = new Bundle();
    args.putStringArray("items_id", valueAsItems);
    args.putInt("selected_position", valueAsSelection);

    dialog.setArguments(args);

    DialogHelper.showDialog(getFragmentManager(), dialog, ItemSelectedDialog.TAG);
  }

  /**
   * No-op for the current position; otherwise it shows the label and records the index, which save
   * and onSaveInstanceState read.
   */
  private void selectValueAs(int position) {
    if (valueAsSelection == position) {
      return;
    }

    valueAsView.setText(valueAsItems[position]);

    valueAsSelection = position;
  }

  /**
   * Only one unit watcher is attached at a time: the other is removed first. When locked, the
   * field keeps the state set in onCreateView. The text and error are cleared only when the position differs
   * from the current selection.
   */
  private void applyValueAs(int position) {
    Glucose.ValueAs valueAs = Glucose.ValueAs.values()[position];

    // LOW and HIGH disable the field whether or not the entry is locked, since no number is
    // entered for them.
    if (Glucose.ValueAs.LOW == valueAs || Glucose.ValueAs.HIGH == valueAs) {
      valueEdit.setEnabled(false);
    }
    else {
      if (!locked) {
        valueEdit.setEnabled(true);

        if (Glucose.ValueAs.MMOLL == valueAs) {
          valueEdit.setFilters(mmollFilters);
          valueEdit.removeTextChangedListener(mgdlWatcher);
          valueEdit.addTextChangedListener(mmollWatcher);
        }
        else if (Glucose.ValueAs.MGDL == valueAs) {
          valueEdit.setFilters(mgdlFilters);
          valueEdit.removeTextChangedListener(mmollWatcher);
          valueEdit.addTextChangedListener(mgdlWatcher);
        }
      }
    }

    if (valueAsSelection == position) {
      return;
    }

    // Clearing the error as well keeps a stale watcher error from blocking save under the new
    // unit.
    valueEdit.setText(null);
    valueEdit.setError(null);
  }

  private void showMarkDialog() {
    ModePickerDialog dialog = new ModePickerDialog();

    Bundle args = new Bundle();
    args.putStringArray("items_id", markItems);
    // UNMARKED is passed as the hint position alongside the current selection.
    args.putInt("hint_position", Glucose.Mark.UNMARKED.ordinal());
    args.putInt("selected_position", markSelection);

    dialog.setArguments(args);

    DialogHelper.showDialog(getFragmentManager(), dialog, ModePickerDialog.TAG);
  }

  private void selectMark(int position) {
    if (markSelection == position) {
      return;
    }

    // UNMARKED leaves the field empty instead of showing its label.
    markView.setText(Glucose.Mark.UNMARKED.ordinal() != position ? markItems[position] : null);

    markSelection = position;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // These keys are read back in onCreateView.
    outState.putInt("value_as_selection", valueAsSelection);
    outState.putInt("mark_selection", markSelection);
  }
}
