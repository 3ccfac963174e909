/*
 * Collects a pen's colour, insulin type and preparation name for setup step 0. Clicks on three
 * rows open picker dialogs through DialogHelper. The @Subscribe handlers receive Duration,
 * Quantity and TypedText events while the fragment is registered between onResume and onPause, and
 * they apply the chosen values to the fields. Every text change in the three fields, including
 * those made by the setters, rebuilds a map of the current selection and sends it to the StepHost
 * through navigateToStep. Selections are saved in the instance state and re-applied once the views
 * exist.
 */
package app.pen2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ItemListDialog;
import app.dialog.ModeSelectDialog;
import app.dialog.PreparationDialog;
import app.events.Duration;
import app.events.Quantity;
import app.events.TypedText;
import app.log.DialogHelper;
import app.step.StepFragment;
import app.step.StepHost;

import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class PenStepOneFragment extends StepFragment implements View.OnClickListener {

    /**
     * Colour display names; the index is the stored colour value minus 1, see setSelectedColor.
     */
    private String[] colorNames;
    /**
     * Insulin type display names, indexed directly by the stored type value.
     */
    private String[] typeNames;
    private ImageView iconView;
    /**
     * Host activity, set in onAttach and cleared in onDetach; while it is null, text changes are
     * not reported.
     */
    private StepHost listener;
    private MaterialEditText colorField;
    private MaterialEditText typeField;
    private MaterialEditText nameField;
    /**
     * Integer.MIN_VALUE means no colour chosen yet; otherwise this holds a value one above its
     * colorNames index.
     */
    private int selectedColor = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no type chosen yet; otherwise this holds an Insulin.Type ordinal
     * that also indexes typeNames.
     */
    private int selectedType = Integer.MIN_VALUE;
    /**
     * Resolved once in onCreate so setSelectedColor can tint without looking up resources again.
     */
    private int noneColor, greenColor, yellowColor, redColor, blueColor, whiteColor, blackColor, greyColor;
    /**
     * Shared by all three fields, so any edit reports the whole current selection and not just the
     * field that changed.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // With no host attached, the change is dropped.
            if (listener != null) {
                HashMap<String, Object> cache = new HashMap<>();

                // Only chosen values go into the map; a missing key means nothing was picked.
                if (selectedColor != Integer.MIN_VALUE) {
                    cache.put("color", selectedColor);
                }
                if (selectedType != Integer.MIN_VALUE) {
                    cache.put("type", selectedType);
                }

                // The name is always included as whatever the field holds, even when empty.
                cache.put("preparation", nameField.getText());

                // Reports under this fragment's own id 0, together with the selection map.
                listener.navigateToStep(getStepId(), cache);
            }
        }
    };

    private void showColorPicker() {
        ItemListDialog dialog = new ItemListDialog();

        Bundle args = new Bundle();
        args.putStringArray("items_id", colorNames);
        // The picker uses zero-based positions, so the stored value is shifted down by one;
        // onColorClickEvent adds it back.
        args.putInt("selected_position", selectedColor - 1);

        dialog.setArguments(args);

        DialogHelper.show(getFragmentManager(), dialog, ItemListDialog.TAG);
    }

    private void showPreparationDialog() {
        PreparationDialog dialog = new PreparationDialog();
        Bundle args = new Bundle();

        args.putCharSequence("name", nameField.getText());

        // The dialog gets no type key until a type has been picked.
        if (selectedType != Integer.MIN_VALUE) {
            args.putInt("type", selectedType);
        }

        dialog.setArguments(args);

        DialogHelper.show(getFragmentManager(), dialog, PreparationDialog.TAG);
    }

    private void showTypePicker() {
        ModeSelectDialog dialog = new ModeSelectDialog();
        Bundle args = new Bundle();

        args.putStringArray("items_id", typeNames);
        // Type values serve as picker positions without any shift.
        args.putInt("selected_position", selectedType);

        dialog.setArguments(args);

        DialogHelper.show(getFragmentManager(), dialog, ModeSelectDialog.TAG);
    }

    private void setSelectedColor(int value) {
        final int color;

        // Re-applying the same value is skipped, so a restored Integer.MIN_VALUE on a fresh
        // instance changes nothing.
        if (selectedColor == value) {
            return;
        }

        selectedColor = value;

        // The value is compared with Insulin.Color ordinals to choose the icon tint, and anything
        // unmatched gets noneColor.
        if (Insulin.Color.GREEN.ordinal() == value) {
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(greenColor));
        } else if (Insulin.Color.YELLOW.ordinal() == value) {
            color = yellowColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        } else if (Insulin.Color.RED.ordinal() == value) {
            color = redColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        } else if (Insulin.Color.BLUE.ordinal() == value) {
            color = blueColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        } else if (Insulin.Color.WHITE.ordinal() == value) {
            color = whiteColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        } else if (Insulin.Color.BLACK.ordinal() == value) {
            color = blackColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        } else if (Insulin.Color.GREY.ordinal() == value) {
            color = greyColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        } else {
            color = noneColor;
            ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color));

        }

        // Setting the text fires textWatcher, so each colour change is reported to the host.
        colorField.setText(colorNames[value - 1]);
    }

    private void setSelectedType(int value) {
        // Values equal to the NONE ordinal are ignored, so a chosen type cannot be cleared here;
        // setting the text reports the change through textWatcher.
        if (selectedType == value || Insulin.Type.NONE.ordinal() == value) {
            return;
        }

        selectedType = value;
        typeField.setText(typeNames[value]);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops delivery of the dialog result events subscribed below. Delivery is enabled by the
        // register call in onResume.
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public int getStepTitleResId() {
        return R.string.esysta_bt_pen_step_one;
    }

    @Override
    protected int getStepId() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().getRepository().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Unset sentinels are saved as well; on restore they cause no change, see
        // setSelectedColor.
        outState.putInt("color_selection", selectedColor);
        outState.putInt("type_selection", selectedType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The setters write to iconView and the text fields, so the views created in onCreateView must
        // already exist here.
        if (savedInstanceState != null) {
            setSelectedColor(savedInstanceState.getInt("color_selection", selectedColor));
            setSelectedType(savedInstanceState.getInt("type_selection", selectedType));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads cast the host, so a host that is not a StepHost fails with
        // ClassCastException when the fragment attaches.
        listener = (StepHost) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (StepHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getResources and getContext need the fragment to be attached, which holds after
        // onAttach.
        colorNames = getResources().getStringArray(R.array.esysta_bt_pen_colors);
        typeNames = getResources().getStringArray(R.array.insulin_types);

        noneColor = ContextCompat.getColor(getContext(), R.color.none);
        greenColor = ContextCompat.getColor(getContext(), R.color.green);
        yellowColor = ContextCompat.getColor(getContext(), R.color.yellow);
        redColor = ContextCompat.getColor(getContext(), R.color.red);
        blueColor = ContextCompat.getColor(getContext(), R.color.blue);
        whiteColor = ContextCompat.getColor(getContext(), R.color.white);
        blackColor = ContextCompat.getColor(getContext(), R.color.black);
        greyColor = ContextCompat.getColor(getContext(), R.color.grey);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the three ids wired in onCreateView; any other id is ignored.
        switch (v.getId()) {
            default:
                break;

            case R.id.type_view:
                showTypePicker();
                break;

            case R.id.preparation_view:
                showPreparationDialog();
                break;

            case R.id.color_view:
                showColorPicker();
                break;
        }
    }

    @Subscribe
    public void onColorClickEvent(Duration action) {
        // Adds back the one subtracted for the picker position; for example, position 2 becomes
        // value 3 and shows colorNames[2].
        setSelectedColor(action.getSeconds() + 1);
    }

    @Subscribe
    public void onPreparationClickEvent(TypedText action) {
        CharSequence name = action.getText();
        Insulin.Type type = action.getType();
        InputMethodManager methodManager;
        View view;

        // Writing identical text would still fire textWatcher and report to the host, so the name
        // is written only when it differs.
        if (!TextUtils.equals(name, nameField.getText())) {
            nameField.setText(action.getText());
        }

        // A NONE type leaves the current type untouched.
        if (Insulin.Type.NONE != type) {
            setSelectedType(action.getType().ordinal());
        }

        // Hides the soft keyboard from whichever view has focus, if any, after the result is
        // applied.
        view = getActivity().getCurrentFocus();

        if (view != null && (methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)) != null) {
            methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Subscribe
    public void onTypeClickEvent(Quantity action) {
        // The amount is used directly as the type value and as the typeNames index.
        setSelectedType(action.getAmount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_esysta_pen_step_one, container, false);

        iconView = result.findViewById(R.id.icon);
        colorField = result.findViewById(R.id.color);
        typeField = result.findViewById(R.id.type);
        nameField = result.findViewById(R.id.name);

        result.findViewById(R.id.color_view).setOnClickListener(this);
        result.findViewById(R.id.type_view).setOnClickListener(this);
        result.findViewById(R.id.preparation_view).setOnClickListener(this);

        colorField.addTextChangedListener(textWatcher);
        typeField.addTextChangedListener(textWatcher);
        nameField.addTextChangedListener(textWatcher);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps textWatcher from calling into a host the fragment has left.
        listener = null;
    }
}
