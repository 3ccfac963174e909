/*
 * Builds the edit form for one insulin entry inside the layout stub returned by the superclass
 * view, filling value, type, preparation name, color and priming from a loaded Insulin, or leaving
 * them blank for a new entry. Type, color, priming and preparation are chosen through dialogs, and
 * the chosen positions arrive through the bus subscriber methods. Those methods call selectType,
 * selectColor and selectPriming, which update the text field and store the enum name that save
 * writes out. The selection ints use Integer.MIN_VALUE for "nothing chosen"; they are put into the
 * saved state and applied again at the end of onCreateView. Picking a type clears the preparation
 * and color, then prefills both from the newest stored entry of that type.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.entity.Insulin;
import com.prirorio.esysta.entity.Item;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ChoiceClickListener;
import app.dialog.ItemListDialog;
import app.dialog.ModeSelectDialog;
import app.dialog.PreparationDialog;
import app.events.Duration;
import app.events.Quantity;
import app.events.RetryCount;
import app.events.TypedText;
import input.DecimalInputFilter;
import input.InsulinValueWatcher;
import app.log.AppPreferences;
import app.log.DialogHelper;
import app.log.FloatFormatter;

import java.text.ParseException;
import java.util.Objects;

/**
 * Edit screen for a single insulin entry. Picker positions double as enum ordinals, so the string
 * arrays loaded in onCreate must list entries in the same order as Insulin.Type, Insulin.Color and the
 * priming choices.
 */
public class InsulinInputFragment extends InputFragment {


    /**
     * Projection for the prefill query in onTypeClickEvent, which reads the preparation name and
     * color from the first row.
     */
    private static final String[] PROJECTION_COLUMNS =
            {
                    "insulin_preparation",
                    "insulin_color",
                    "insulin_aeration",
                    "device_product"
            };


    /**
     * Picker labels. selectType, selectColor and selectPriming index these arrays directly with
     * the chosen position.
     */
    private String[] typeNames;

    private String[] colorNames;

    private String[] primingChoices;

    public MaterialEditText valueView;

    public MaterialEditText typeView;

    private MaterialEditText nameView;

    private ImageView iconView;

    public MaterialEditText colorView;

    private MaterialEditText primingView;

    /**
     * Tint colors for iconView, resolved once in onCreate. selectColor picks one per color
     * ordinal, and noneColor covers NONE and any position that has no branch of its own.
     */
    private int noneColor;

    private int greenColor;

    private int yellowColor;

    private int redColor;

    private int blueColor;

    private int whiteColor;

    private int blackColor;

    private int greyColor;

    private int silverColor;

    private int turquoiseColor;

    private int palmTreeColor;

    private int camelRedColor;

    private int cosmicCobaltColor;

    private int pompadourColor;

    private int burningCoalsColor;

    private int oldPruneColor;

    /**
     * Created in onCreateView with the valueManuallyChanged flag as it stands at that moment. It
     * is attached to valueView only between onResume and onPause.
     */
    private InsulinValueWatcher valueWatcher;

    /**
     * Null while a new entry is being created. createItem sets it from the cursor, and it decides
     * the headline, the fill branch in onCreateView and the extra flags written by save.
     */
    public Insulin insulin;

    /**
     * Increment count stored with the entry. In save, multiplying it by dosePerIncrement gives the
     * value the device implies.
     */
    public Float rawIncrements;

    /**
     * Value as loaded. It may be null when the application was interrupted, and onCreateView then
     * shows a placeholder text instead of a number.
     */
    public Float value;

    /**
     * Enum name written as insulin_type. It stays null until a type other than NONE has been
     * selected.
     */
    public String typeName;

    /**
     * Integer.MIN_VALUE means no type has been chosen. In that state openPreparationPicker leaves
     * out the "type" argument.
     */
    public int typeSelection = Integer.MIN_VALUE;

    private int primingSelection = Integer.MIN_VALUE;

    /**
     * Copied from the loaded entry. It blocks the priming picker in onClick and disables the
     * priming field.
     */
    private boolean aerationLocked;

    private int colorSelection = Integer.MIN_VALUE;

    public String colorName;

    /**
     * Copied from the loaded entry and written back unchanged by save. Nothing in this class sets
     * it for a new entry.
     */
    public Float dosePerIncrement;

    public String preparationName;

    public String originalPreparation;

    /**
     * Set from the device product in onCreateView. At most one of the two flags ever becomes true.
     */
    private boolean isTalrinia;

    private boolean isRalnenex;

    @Override
    int getTitleResId() {
        return R.string.headline_insulin_delete;
    }

    @Override
    int getHeadlineResId() {
        // A loaded entry gets the edit headline, and a new one gets the plain headline.
        return insulin != null ? R.string.headline_insulin_edit
                : R.string.headline_insulin;
    }

    @Override
    Item createItem(final Cursor data) {
        // Keeping the parsed entry here is what lets onCreateView fill the form in edit mode.
        insulin = Insulin.fromCursor(data);
        return insulin;
    }

    /**
     * Each empty required field gets its own error, so all missing fields are marked in one pass
     * instead of stopping at the first.
     */
    @Override
    void save() {
        final CharSequence value = valueView.getText();
        if (TextUtils.isEmpty(value)) {
            valueView.setError(getString(R.string.error_missing));
            valid = false;
        }
        // An error still shown on the value field also blocks saving, even when the field holds
        // text.
        if (!TextUtils.isEmpty(valueView.getError())) {
            valid = false;
        }
        if (TextUtils.isEmpty(typeView.getText())) {
            typeView.setError(getString(R.string.error_missing));
            valid = false;
        }
        if (TextUtils.isEmpty(nameView.getText())) {
            nameView.setError(getString(R.string.error_missing));
            valid = false;
        }

        if (valid) {
            Float numValue = null;
            try {
                // The interrupted placeholder is not a number. In that case numValue stays null,
                // so insulin_value is stored as null.
                if (!TextUtils.equals(
                        value,
                        getString(R.string.item_application_interrupted))) {
                    numValue = FloatFormatter.parse(value.toString());
                }
            } catch (final ParseException e) {
                valueView.setError(getString(R.string.error_invalid_value));
                valid = false;
            }
            // Only a new entry bumps the two preference counters and sets these three flags. Edits
            // leave the stored flags untouched.
            if (insulin == null) {
                AppPreferences.incrementInsulinCount(requireContext());
                AppPreferences.incrementInsulinGlucoseCount(requireContext());
                values.put("insulin_aeration_locked", 1);
                values.put("insulin_preparation_confirmed", 1);
                values.put("insulin_application_interrupted", 0);
            }
            final CharSequence name = nameView.getText();
            // With no priming choice made, primingSelection is still Integer.MIN_VALUE, which is
            // not 0, so NONE is stored. Position 0 maps to MANUALLY, the reverse of applyAeration.
            if (primingView.isEnabled()) {
                final Insulin.Aeration aeration = primingSelection == 0 ? Insulin.Aeration.MANUALLY
                        : Insulin.Aeration.NONE;
                values.put("insulin_aeration", aeration.name());
            }
            values.put("insulin_dose_per_increment", dosePerIncrement);

            // Value derived from the device increments; differing input counts as a manual change
            final Float expectedValue = rawIncrements != null ? rawIncrements * dosePerIncrement : null;
            // Example: with 12 increments at 0.5 per increment, expectedValue is 6.0. Typing 6
            // parses to 6.0 and counts as unchanged, while typing 7 sets the flag. With no
            // increments, expectedValue is null, so any numeric value counts as changed but the
            // interrupted placeholder does not. Once set, the flag stays true.
            valueManuallyChanged = valueManuallyChanged || !Objects.equals(expectedValue, numValue);

            values.put("kind", Item.Kind.INSULIN.name());
            values.put("insulin_value", numValue);
            values.put("insulin_color", colorName);
            values.put("insulin_type", typeName);
            // An empty preparation name is stored as null rather than as an empty string.
            values.put("insulin_preparation", !TextUtils.isEmpty(name) ? name.toString() : null);
        }
        // Runs whether or not the checks above passed.
        super.save();
    }

    /**
     * The dialog gets the type labels and the current position. onTypeClickEvent applies a
     * position that arrives as a Quantity event.
     */
    private void openTypePicker() {
        final ModeSelectDialog modeSelectDialog = new ModeSelectDialog();
        final Bundle args = new Bundle();

        args.putStringArray("items_id", typeNames);
        args.putInt("selected_position", typeSelection);

        modeSelectDialog.setArguments(args);
        DialogHelper.show(getFragmentManager(),
                modeSelectDialog,
                ModeSelectDialog.TAG);
    }

    /**
     * Repeating the current position is ignored. NONE is ignored as well, so the previous type
     * text and typeName stay in place.
     */
    private void selectType(final int position) {
        if (typeSelection == position) {
            return;
        }
        if (Insulin.Type.NONE.ordinal() == position) {
            return;
        }
        typeView.setText(typeNames[position]);
        typeSelection = position;
        typeName = Insulin.Type.values()[typeSelection].name();
    }

    private void openPrimingPicker() {
        final ChoiceClickListener choiceDialog = new ChoiceClickListener();
        final Bundle args = new Bundle();

        args.putStringArray("items_id", primingChoices);
        args.putInt("selected_position", primingSelection);

        choiceDialog.setArguments(args);
        DialogHelper.show(
                getFragmentManager(),
                choiceDialog,
                ChoiceClickListener.TAG);
    }

    /**
     * Repeating the current position is ignored. Otherwise the label at that position is shown and
     * the position is kept for save.
     */
    private void selectPriming(final int position) {
        if (primingSelection == position) {
            return;
        }
        primingView.setText(primingChoices[position]);
        primingSelection = position;
    }

    private void applyAeration(final Insulin.Aeration aeration) {
        // Aeration NONE maps to position 1 and every other aeration to position 0, the reverse of
        // the mapping used in save.
        selectPriming(aeration == Insulin.Aeration.NONE ? 1 : 0);
    }

    private void openColorPicker() {
        final ItemListDialog colorDialog = new ItemListDialog();
        final Bundle args = new Bundle();

        args.putStringArray("items_id", colorNames);
        // Marks the NONE row of the color list as the hint entry.
        args.putInt(
                "hint_position",
                Insulin.Color.NONE.ordinal());
        args.putInt("selected_position", colorSelection);

        colorDialog.setArguments(args);
        DialogHelper.show(getFragmentManager(),
                colorDialog,
                ItemListDialog.TAG);
    }

    /**
     * colorName is set even for NONE, so save then stores "NONE". Example: the NONE ordinal gives
     * the noneColor tint and an empty color field instead of a label. An ordinal with no branch of
     * its own also gets noneColor, but still shows its label.
     */
    public void selectColor(final int position) {
        if (colorSelection == position) {
            return;
        }
        colorSelection = position;
        colorName = Insulin.Color.values()[colorSelection].name();
        if (Insulin.Color.GREEN.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(greenColor));
        } else if (Insulin.Color.YELLOW.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(yellowColor));
        } else if (Insulin.Color.RED.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(redColor));
        } else if (Insulin.Color.BLUE.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(blueColor));
        } else if (Insulin.Color.SILVER.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(silverColor));
        } else if (Insulin.Color.TURQUOISE.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(turquoiseColor));
        } else if (Insulin.Color.WHITE.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(whiteColor));
        } else if (Insulin.Color.BLACK.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(blackColor));
        } else if (Insulin.Color.GREY.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(greyColor));
        } else if (Insulin.Color.PALM_TREE.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(palmTreeColor));
        } else if (Insulin.Color.CAMEL_RED.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(camelRedColor));
        } else if (Insulin.Color.COSMIC_COBALT.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(cosmicCobaltColor));
        } else if (Insulin.Color.POMPADOUR.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(pompadourColor));
        } else if (Insulin.Color.BURNING_COALS.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(burningCoalsColor));
        } else if (Insulin.Color.OLD_PRUNE.ordinal() == position) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(oldPruneColor));
        } else {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(noneColor));
        }
        if (Insulin.Color.NONE.ordinal() == position) {
            colorView.setText(null);
        } else {
            colorView.setText(colorNames[position]);
        }
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // The arrays are read from resources here, before onCreateView uses them to set field
        // text.
        typeNames = getResources().getStringArray(R.array.insulin_types);
        colorNames = getResources().getStringArray(R.array.insulin_colors);
        primingChoices = getResources().getStringArray(R.array.priming_choices);
        final Context context = getContext();
        noneColor = ContextCompat.getColor(context, R.color.none);
        greenColor = ContextCompat.getColor(context, R.color.green);
        yellowColor = ContextCompat.getColor(context, R.color.yellow);
        redColor = ContextCompat.getColor(context, R.color.red);
        blueColor = ContextCompat.getColor(context, R.color.blue);
        silverColor = ContextCompat.getColor(context, R.color.silver);
        turquoiseColor = ContextCompat.getColor(context, R.color.turquoise);
        whiteColor = ContextCompat.getColor(context, R.color.white);
        blackColor = ContextCompat.getColor(context, R.color.black);
        greyColor = ContextCompat.getColor(context, R.color.grey);
        palmTreeColor = ContextCompat.getColor(context, R.color.palm_tree);
        camelRedColor = ContextCompat.getColor(context, R.color.camel_red);
        cosmicCobaltColor = ContextCompat.getColor(context, R.color.cosmic_cobalt);
        pompadourColor = ContextCompat.getColor(context, R.color.pompadour);
        burningCoalsColor = ContextCompat.getColor(context, R.color.burning_coals);
        oldPruneColor = ContextCompat.getColor(context, R.color.old_prune);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume exactly. Each onResume call adds the watchers again, so skipping a removal here
        // would register them twice.
        valueView.removeTextChangedListener(textWatcher);
        valueView.removeTextChangedListener(valueWatcher);
        valueView.setFilters(new InputFilter[0]);
        typeView.removeTextChangedListener(textWatcher);
        nameView.removeTextChangedListener(textWatcher);
        colorView.removeTextChangedListener(textWatcher);
        primingView.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        valueView.addTextChangedListener(textWatcher);
        valueView.addTextChangedListener(valueWatcher);
        // The decimal filter is attached only while the watchers are active, and onPause clears it
        // again.
        valueView.setFilters(new InputFilter[]{
                new DecimalInputFilter()
        });
        typeView.addTextChangedListener(textWatcher);
        nameView.addTextChangedListener(textWatcher);
        colorView.addTextChangedListener(textWatcher);
        primingView.addTextChangedListener(textWatcher);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys are read back at the end of onCreateView, so any rename must be made in both places.
        outState.putInt("type_selection", typeSelection);
        outState.putInt("color_selection", colorSelection);
        outState.putInt("aeration_selection", primingSelection);
    }

    /**
     * The value lock view only ever shows the locked message. Unhandled ids go to the superclass.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.value_locked_view:
                showLockedMessage();
                break;
            case R.id.type_view:
                // A TalriNia entry keeps its type and color fixed even when the entry itself is
                // not locked. Preparation follows only `locked`, and priming follows only the
                // aeration lock.
                if (locked || isTalrinia) {
                    showLockedMessage();
                } else {
                    openTypePicker();
                }
                break;
            case R.id.preparation_view:
                if (locked) {
                    showLockedMessage();
                } else {
                    openPreparationPicker();
                }
                break;
            case R.id.color_view:
                if (locked || isTalrinia) {
                    showLockedMessage();
                } else {
                    openColorPicker();
                }
                break;
            case R.id.priming_view:
                if (aerationLocked) {
                    showLockedMessage();
                } else {
                    openPrimingPicker();
                }
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * The dialog receives the current preparation name and always the manual flag. It receives the
     * type only once a type has been chosen.
     */
    private void openPreparationPicker() {
        final PreparationDialog preparationDialog = new PreparationDialog();
        final Bundle args = new Bundle();

        args.putCharSequence("name", nameView.getText());
        if (typeSelection != Integer.MIN_VALUE) {
            args.putInt("type", typeSelection);
        }
        args.putBoolean("manual", true);
        // isRalnenex and isTalrinia are set in mutually exclusive branches, so at most one device
        // set of flags is sent. TalriNia also turns off free text input.
        if (isRalnenex) {
            args.putBoolean("ralnenex", true);
        } else if (isTalrinia) {
            args.putBoolean("sanofi", true);
            args.putBoolean("enable_free_input", false);
        }

        preparationDialog.setArguments(args);

        DialogHelper.show(getFragmentManager(), preparationDialog, PreparationDialog.TAG);
    }

    /**
     * The chosen color position is carried in event.getSeconds().
     */
    @com.squareup.otto.Subscribe
    public void onColorClickEvent(final Duration event) {
        selectColor(event.getSeconds());
    }

    /**
     * The text is trimmed. nameView and preparationName change only when it differs from the
     * current name. A NONE type in the event leaves the selected type as it is, and the soft
     * keyboard is hidden afterwards.
     */
    @com.squareup.otto.Subscribe
    public void onPreparationClickEvent(final TypedText event) {
        final CharSequence name = event.getText().toString().trim();
        final Insulin.Type type = event.getType();
        if (!TextUtils.equals(name, nameView.getText())) {
            nameView.setText(name);
            preparationName = name.toString();
        }
        if (Insulin.Type.NONE != type) {
            selectType(type.ordinal());
        }
        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The chosen priming position is carried in event.getAttempts().
     */
    @com.squareup.otto.Subscribe
    public void onPrimingCLickEvent(final RetryCount event) {
        selectPriming(event.getAttempts());

    }

    /**
     * Name and color are cleared even when selectType ignores the position because it repeats the
     * current type or is NONE. Example: choosing NONE clears both fields and skips the query.
     */
    @com.squareup.otto.Subscribe
    public void onTypeClickEvent(final Quantity event) {
        final int selectedPosition = event.getAmount();
        selectType(selectedPosition);
        if (!TextUtils.isEmpty(nameView.getText())) {
            nameView.setText(null);
        }
        selectColor(Insulin.Color.NONE.ordinal());

        final Insulin.Type type = Insulin.Type.values()[selectedPosition];
        if (!type.equals(Insulin.Type.NONE)) {

            // Prefill preparation and color from the latest insulin entry of this type
            final Cursor data = getContext().getContentResolver().query(
                    EsystaContract.ItemsContract.CONTENT_URI,
                    PROJECTION_COLUMNS,
                    "insulin_type = ? AND rest_method != ?",
                    new String[]{type.name(), Item.RestMethod.DELETE.name()},
                    "event_date DESC, ble_sequence_number DESC, cloud_id DESC LIMIT 1"
            );
            // When no earlier entry of this type exists, name and color stay cleared.
            if (data.moveToFirst()) {
                nameView.setText(Insulin.getNameFromCursor(data));
                selectColor(Insulin.getColorFromCursor(data).ordinal());
            }
            data.close();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final ViewStub stub = (ViewStub) view.findViewById(R.id.stub);
        stub.setLayoutResource(R.layout.fragment_insulin_input);
        final View content = stub.inflate();
        valueView = (MaterialEditText) content.findViewById(R.id.value);
        valueWatcher = new InsulinValueWatcher(getContext(), valueView, valueManuallyChanged);
        final View valueLockedView = content.findViewById(R.id.value_locked_view);
        valueLockedView.setOnClickListener(this);
        final TextView unitView = (TextView) content.findViewById(R.id.value_unit);
        typeView = (MaterialEditText) content.findViewById(R.id.type);
        // This local typeView is the clickable row. The field of the same name is the edit text,
        // which later code reaches through this.typeView; colorView and primingView below follow
        // the same pattern.
        final View typeView = content.findViewById(R.id.type_view);
        typeView.setOnClickListener(this);
        nameView = (MaterialEditText) content.findViewById(R.id.name);
        final View preparationView = content.findViewById(R.id.preparation_view);
        preparationView.setOnClickListener(this);
        iconView = (ImageView) content.findViewById(R.id.icon);
        colorView = (MaterialEditText) content.findViewById(R.id.color);
        final View colorView = content.findViewById(R.id.color_view);
        colorView.setOnClickListener(this);
        primingView = (MaterialEditText) content.findViewById(R.id.priming);
        final View primingView = content.findViewById(R.id.priming_view);
        primingView.setOnClickListener(this);
        // A new entry starts with the NONE color tint and keeps the whole priming row hidden.
        if (insulin == null) {
            selectColor(Insulin.Color.NONE.ordinal());
            this.primingView.setVisibility(View.GONE);
            primingView.setVisibility(View.GONE);
        } else {
            rawIncrements = insulin.getRawIncrements();
            value = insulin.getValue();
            // The placeholder is shown only when the value is null and the entry is marked
            // interrupted. Otherwise the value is formatted, including a null value.
            if (value == null && insulin.isApplicationInterrupted()) {
                valueView.setText(R.string.item_application_interrupted);
            } else {
                valueView.setText(FloatFormatter.format(value));
            }
            final Insulin.Type type = insulin.getType();
            if (Insulin.Type.NONE != type) {
                selectType(type.ordinal());
            }
            preparationName = insulin.getPreparation();
            nameView.setText(preparationName);
            originalPreparation = preparationName;
            dosePerIncrement = insulin.getDosePerIncrement();
            selectColor(insulin.getColor().ordinal());
            applyAeration(insulin.getAeration());
            // Read after applyAeration, so the stored aeration is shown even when the picker is
            // locked.
            aerationLocked = insulin.getAerationLocked();
            if (insulin.getDevice() != null) {
                final Device.Product product = insulin.getDevice().getProduct();
                if (product != null) {
                    if (product.equals(Device.Product.TALRINIA)) {
                        isTalrinia = true;
                    } else if (product.equals(Device.Product.RALNENEX)) {
                        isRalnenex = true;
                    }
                }
            }
            // Value, type, name and color are disabled together. Priming follows only
            // aerationLocked.
            if (locked) {
                valueView.setEnabled(false);
                valueLockedView.setVisibility(View.VISIBLE);
                unitView.setEnabled(false);
                this.typeView.setEnabled(false);
                nameView.setEnabled(false);
                this.colorView.setEnabled(false);
            }
            if (aerationLocked) {
                this.primingView.setEnabled(false);
            }
            if (insulin.isApplicationInterrupted()) {
                // Clears the "application interrupted" placeholder once the user touches the field
                valueView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View view, final MotionEvent motionEvent) {
                        if (TextUtils.equals(
                                valueView.getText(),
                                getString(R.string.item_application_interrupted))) {
                            valueView.setText(null);
                        }
                        // Passing the event on to the view keeps normal focus and cursor handling
                        // after the placeholder is cleared.
                        return view.onTouchEvent(motionEvent);
                    }
                });
            }
        }

        // Saved selections are applied after the entry values, so they override what was loaded. A
        // missing key falls back to the current selection, which the early returns in the select
        // methods then skip.
        if (savedInstanceState != null) {
            selectType(savedInstanceState.getInt("type_selection", typeSelection));
            selectColor(savedInstanceState.getInt("color_selection", colorSelection));
            selectPriming(savedInstanceState.getInt("aeration_selection", primingSelection));
        }

        return view;
    }
}
