/*
 * Second RalneNex step screen, a form holding insulin type, preparation name and pen color. Type
 * and name are picked through ModeSelectDialog and PreparationDialog. Their results come back as
 * Otto events, Quantity for the type and TypedText for the preparation, while the fragment is
 * resumed and registered with the application repository. Any text change in the type or name
 * field runs the TextWatcher, which sends the current type and preparation to the StepHost through
 * navigateToStep. The chosen type survives recreation through the saved instance state.
 */
package app.ralnenex;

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

import app.dialog.ModeSelectDialog;
import app.dialog.PreparationDialog;

import app.log.DialogHelper;

import java.util.HashMap;

import app.events.TypedText;
import app.events.Quantity;

import app.step.StepHost;

import app.step.StepFragment;

import com.squareup.otto.Subscribe;

public class RalneNexStepTwoFragment extends StepFragment implements View.OnClickListener
{
    /**
     * The host activity is set in onAttach and cleared in onDetach; the TextWatcher checks it for
     * null before reporting.
     */
    private StepHost listener;

    private String[] typeNames;
    private String[] colorNames;

    private int silverColor;
    private int blueColor;
    private int redColor;
    private int turquoiseColor;
    private ImageView iconView;

    private MaterialEditText typeField, nameField;
    private MaterialEditText colorField;

    /**
     * Integer.MIN_VALUE means no type has been chosen; any other value is an Insulin.Type ordinal
     * that is also used as an index into typeNames.
     */
    private int selectedType = Integer.MIN_VALUE;

    private void openPreparationDialog()
    {
        PreparationDialog fragment = new PreparationDialog();
        Bundle args = new Bundle();
        args.putCharSequence("name", nameField.getText());
        // The type key is added only when a type is chosen, so the dialog sees either no key or a
        // real ordinal.
        if (Integer.MIN_VALUE != selectedType)
            args.putInt("type", selectedType);
        args.putBoolean("ralnenex", true);
        fragment.setArguments(args);
        DialogHelper.showDialog(getFragmentManager(), fragment, PreparationDialog.TAG);
    }

    private void openTypeDialog()
    {
        ModeSelectDialog fragment = new ModeSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("items_id", typeNames);
        // When nothing is chosen yet, this passes Integer.MIN_VALUE as the selected position.
        bundle.putInt("selected_position", selectedType);
        fragment.setArguments(bundle);

        DialogHelper.showDialog(getFragmentManager(), fragment, ModeSelectDialog.TAG);
    }

    /**
     * Repeating the current value, or passing the ordinal of Insulin.Type.NONE, does nothing. For
     * example, from MIN_VALUE a call with 2 stores 2 and writes typeNames[2] into the type field,
     * which fires the watcher and reports type 2 to the host; calling with 2 again changes
     * nothing. An index outside typeNames throws.
     */
    private void selectType(int selectedType)
    {
        if (this.selectedType != selectedType && Insulin.Type.NONE.ordinal() != selectedType)
        {
            this.selectedType = selectedType;
            typeField.setText(typeNames[selectedType]);
        }
    }

    private final TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // The listener is null after detach, so changes made then are not reported.
            if (null != listener)
            {
                HashMap<String, Object> data = new HashMap<>();
                if (Integer.MIN_VALUE != selectedType)
                    data.put("type", selectedType);

                data.put("preparation", nameField.getText());
                // The step passes its own id 1 along with the current values.
                listener.navigateToStep(getStepId(), data);
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // The fragment registers itself, so its @Subscribe methods get dialog results only between
        // onResume and onPause.
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public int getStepTitleResId()
    {
        return R.string.ralnenex_step_two;
    }

    @Override
    protected int getStepId()
    {
        return 1;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Application.getInstance().getRepository().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onViewCreated reads this value back under the same key.
        outState.putInt("type_selection", selectedType);
    }


    /**
     * Call this only after onCreate has loaded the names and colors, and after onCreateView has
     * bound the color field and icon.
     */
    public void updateColor(Insulin.Color color)
    {
        // colorNames is read by position: silver 0, blue 1, red 2, turquoise 3. The ralnenex_colors
        // array must keep that order.
        switch (color)
        {
            case SILVER:
                colorField.setText(colorNames[0]);
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(silverColor));
                break;

            case BLUE:
                colorField.setText(colorNames[1]);
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(blueColor));
                break;

            case RED:
                colorField.setText(colorNames[2]);
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(redColor));
                break;

            case TURQUOISE:
                colorField.setText(colorNames[3]);
                ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(turquoiseColor));
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (null != savedInstanceState)
            selectType(savedInstanceState.getInt("type_selection", selectedType));

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host activity that does not implement StepHost causes a ClassCastException here.
        listener = (StepHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // typeNames is indexed by Insulin.Type ordinal, as selectType shows.
        typeNames = getResources().getStringArray(R.array.insulin_types);
        colorNames = getResources().getStringArray(R.array.ralnenex_colors);
        redColor = ContextCompat.getColor(getContext(), R.color.red);
        blueColor = ContextCompat.getColor(getContext(), R.color.blue);
        silverColor = ContextCompat.getColor(getContext(), R.color.silver);
        turquoiseColor = ContextCompat.getColor(getContext(), R.color.turquoise);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.type_view:
                openTypeDialog();
                break;

            case R.id.preparation_view:
                openPreparationDialog();
                break;
        }
    }

    @Subscribe
    public void onPreparationClickEvent(TypedText event)
    {
        CharSequence name = event.getText();
        Insulin.Type type = event.getType();

        // The name is set only when it differs, which avoids firing the watcher and a host report
        // for identical text.
        if (!TextUtils.equals(name, nameField.getText()))
            nameField.setText(event.getText());

        // A NONE type keeps the current selection.
        if (Insulin.Type.NONE != type)
            selectType(event.getType().ordinal());

        // After a preparation is picked, the soft keyboard is hidden from whichever view holds
        // focus.
        View view = getActivity().getCurrentFocus();
        if (null != view)
        {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != manager)
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Subscribe
    public void onTypeClickEvent(Quantity event)
    {
        // The event amount is treated as the chosen type index.
        selectType(event.getAmount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_ralnenex_step_two, container, false);

        typeField = view.findViewById(R.id.type);
        nameField = view.findViewById(R.id.name);
        colorField = view.findViewById(R.id.color);

        iconView = view.findViewById(R.id.icon);

        view.findViewById(R.id.type_view).setOnClickListener(this);
        view.findViewById(R.id.preparation_view).setOnClickListener(this);

        // Both fields share one watcher, so editing either field reports both the type and the
        // preparation.
        typeField.addTextChangedListener(textWatcher);
        nameField.addTextChangedListener(textWatcher);
        return view;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
}
