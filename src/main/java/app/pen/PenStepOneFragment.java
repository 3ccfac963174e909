/*
 * First step, id 0, of a pen setup wizard, where the user picks an insulin type and enters a
 * preparation name. Taps on the two picker views open dialogs. Results come back to
 * Otto-subscribed methods, which get them only while the fragment is registered with the
 * application repository between onResume and onPause. selectType keeps selectedType and the type
 * field in step, every text change in either field reports the current type and name to the host,
 * and the chosen type survives recreation through the saved-state bundle.
 */
package app.pen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.ModeSelectDialog;
import app.dialog.PreparationDialog;
import app.events.Quantity;
import app.events.TypedText;
import app.log.DialogHelper;
import app.step.StepFragment;
import app.step.StepHost;

import java.util.HashMap;

public class PenStepOneFragment extends StepFragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; afterTextChanged checks it for null
     * because edits can arrive while detached.
     */
    private StepHost listener;
    private MaterialEditText typeField;
    private MaterialEditText nameField;
    /**
     * Integer.MIN_VALUE means no type is chosen yet; any other value is an index into typeNames.
     */
    private int selectedType = Integer.MIN_VALUE;
    private String[] typeNames;

    /**
     * Shared by both fields, so editing either one reports the full current state.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            if(listener != null){
                HashMap<String, Object> data = new HashMap<>();
                // The type key is left out until a type has been chosen.
                if(selectedType != Integer.MIN_VALUE)
                data.put("type", selectedType);
                data.put("preparation", nameField.getText());
                // Sends this fragment's own step id, 0, with the data map.
                listener.navigateToStep(getStepId(), data);
            }
        }
    };

    private void showPreparationPicker() {
        PreparationDialog dialog = new PreparationDialog();
        Bundle args = new Bundle();
        // Prefills the dialog with the current name and, only if one is chosen, the type.
        args.putCharSequence("name", nameField.getText());
        if (selectedType != Integer.MIN_VALUE) {
            args.putInt("type", selectedType);
        }
        dialog.setArguments(args);

        DialogHelper.show(getFragmentManager(), dialog, PreparationDialog.TAG);
    }

    private void showTypePicker() {
        final ModeSelectDialog dialog = new ModeSelectDialog();
        Bundle args = new Bundle();
        args.putStringArray("items_id", typeNames);
        // With no choice yet, Integer.MIN_VALUE is sent as the selected position.
        args.putInt("selected_position", selectedType);
        dialog.setArguments(args);

        DialogHelper.show(getFragmentManager(), dialog, ModeSelectDialog.TAG);
    }

    private void selectType(int position) {
        // Repeats and the NONE ordinal are ignored. position must index typeNames, otherwise the
        // array access throws.
        if (selectedType != position && Insulin.Type.NONE.ordinal() != position) {
            selectedType = position;
            // Setting the text fires textWatcher, which reports the new selection to the host.
            typeField.setText(typeNames[selectedType]);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so subscriber methods get nothing while the fragment
        // is paused.
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public int getStepTitleResId() {
        return R.string.generic_pen_step_one;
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
        // Saves Integer.MIN_VALUE when nothing was chosen.
        outState.putInt("type_selection", selectedType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // A saved Integer.MIN_VALUE equals the initial value, so selectType leaves the field
            // untouched. This runs after onCreateView, so typeField exists.
            selectType(savedInstanceState.getInt("type_selection", selectedType));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement StepHost throws ClassCastException here.
        listener = (StepHost) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same cast as the Activity overload; a non-StepHost context throws ClassCastException.
        listener = (StepHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate so the names are ready before onViewCreated restores a selection.
        typeNames = getResources().getStringArray(R.array.insulin_types);
    }

    @Override
    public void onClick(View view) {
        // Only the two picker views are handled; any other id does nothing.
        switch (view.getId()) {
            case R.id.type_view:
                showTypePicker();
                break;
            case R.id.preparation_view:
                showPreparationPicker();
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onPreparationClickEvent(TypedText typedText) {
        CharSequence text = typedText.getText();
        Insulin.Type type = typedText.getType();

        // The name is rewritten only when it differs, which avoids a redundant textWatcher report.
        if (!TextUtils.equals(text, nameField.getText())) {
            nameField.setText(typedText.getText());
        }
        // A NONE type keeps the current selection.
        if (Insulin.Type.NONE != type) {
            selectType(typedText.getType().ordinal());
        }

        // Hides the soft keyboard after a dialog choice, but only if some view holds focus.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onTypeClickEvent(Quantity quantity) {
        // The amount is used directly as the chosen type's index into typeNames.
        selectType(quantity.getAmount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_generic_pen_step_one, parent, false);

        typeField = (MaterialEditText) v.findViewById(R.id.type);
        nameField = (MaterialEditText) v.findViewById(R.id.name);
        v.findViewById(R.id.type_view).setOnClickListener(this);
        v.findViewById(R.id.preparation_view).setOnClickListener(this);

        // Both fields share one watcher, attached after the views are looked up.
        typeField.addTextChangedListener(textWatcher);
        nameField.addTextChangedListener(textWatcher);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
