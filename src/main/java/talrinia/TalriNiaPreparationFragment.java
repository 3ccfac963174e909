/*
 * Runs a clock check each time the step resumes until the time is confirmed. While the check runs,
 * a loading dialog shows and a countdown task compares times; a difference under one minute is
 * accepted, and anything else shows a mismatch dialog whose button clicks come back later as bus
 * events. The user picks a preparation in a dialog, and its answer also arrives through the bus.
 * That answer updates the text, the type and the tinted colour icon, and hands colour, type, name
 * and dose per increment to the host. The fragment registers with the repository bus in onResume
 * and unregisters in onPause, and the countdown task is created in onViewCreated before onResume
 * uses it.
 */
package talrinia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Insulin;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.dialog.OptionsDialog;
import app.dialog.PreparationDialog;

import app.events.DialogClickEvent;
import app.events.TypedText;

import app.log.DateFormatter;
import app.log.DialogHelper;
import app.log.InsulinUtils;

import app.step.StepFragment;
import app.step.StepHost;

import com.squareup.otto.Subscribe;

import java.util.HashMap;

/**
 * First TalriNia step: it checks the device clock against a reference time and lets the user pick
 * an insulin preparation.
 */
public class TalriNiaPreparationFragment extends StepFragment implements View.OnClickListener {

    private MaterialEditText preparationInput;
    private ImageView colorIcon;
    private StepHost listener;

    /**
     * True while a countdown runs and the loading dialog is up. It keeps onResume from starting a
     * second check and tells onPause to cancel the running one.
     */
    private boolean loading;
    /**
     * Set once the clock is accepted or the user confirms the mismatch dialog. It is saved with
     * the instance state, so a restored step skips the check.
     */
    private boolean timeConfirmed;
    private DateFormatter.CountdownTask countdownTask;

    /**
     * Integer.MIN_VALUE means nothing has been chosen yet; otherwise these fields hold ordinals of
     * Insulin.Color and Insulin.Type.
     */
    private int insulinColor = Integer.MIN_VALUE;
    private int insulinType = Integer.MIN_VALUE;

    private int colorNone;
    private int colorPalmTree;
    private int colorCamelRed;
    private int colorCosmicCobalt;
    private int colorPompadour;
    private int colorBurningCoals;
    private int colorOldPrune;

    @Override
    protected int getStepId() {
        return 0;
    }

    /**
     * Only dismisses the dialog shown under OptionsDialog.TAG; it is called when the countdown
     * ends or is cancelled.
     */
    private void openDeviceSettings() { DialogHelper.dismissDialog(getFragmentManager(), OptionsDialog.TAG); }

    private void showPreparationDialog() {
        PreparationDialog preparationDialog = new PreparationDialog();
        Bundle args = new Bundle();
        // The dialog gets the current text and, only once a type has been chosen, that type. Free
        // input is turned off.
        args.putCharSequence("name", preparationInput.getText());
        if (insulinType != Integer.MIN_VALUE) {
            args.putInt("type", insulinType);
        }
        args.putBoolean("sanofi", true);
        args.putBoolean("enable_free_input", false);
        preparationDialog.setArguments(args);
        DialogHelper.showDialog(getFragmentManager(), preparationDialog, PreparationDialog.TAG);
    }

    private void updateColorIcon(CharSequence name) {
        // The colour index is looked up from the preparation name. Any index outside the six
        // listed colours, including no match, tints the icon with the none colour.
        insulinColor = InsulinUtils.getColorIndex(getContext(), name.toString());
        if (insulinColor == Insulin.Color.PALM_TREE.ordinal()) {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorPalmTree));
        } else if (insulinColor == Insulin.Color.CAMEL_RED.ordinal()) {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorCamelRed));
        } else if (insulinColor == Insulin.Color.COSMIC_COBALT.ordinal()) {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorCosmicCobalt));
        } else if (insulinColor == Insulin.Color.POMPADOUR.ordinal()) {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorPompadour));
        } else if (insulinColor == Insulin.Color.BURNING_COALS.ordinal()) {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorBurningCoals));
        } else if (insulinColor == Insulin.Color.OLD_PRUNE.ordinal()) {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorOldPrune));
        } else {
            ImageViewCompat.setImageTintList(
                    colorIcon,
                    ColorStateList.valueOf(colorNone));
        }
    }

    private void setInsulinType(int newType) {
        // Ignores Insulin.Type.NONE, so a dialog answer without a type keeps the earlier choice.
        if (insulinType != newType && Insulin.Type.NONE.ordinal() != newType)
            insulinType = newType;
    }

    @Override
    public int getStepTitleResId() {
        return R.string.talrinia_step_one;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

        final Context context = getContext();
        colorNone = ContextCompat.getColor(context, R.color.none);
        colorPalmTree = ContextCompat.getColor(context, R.color.palm_tree);
        colorCamelRed = ContextCompat.getColor(context, R.color.camel_red);
        colorCosmicCobalt = ContextCompat.getColor(context, R.color.cosmic_cobalt);
        colorPompadour = ContextCompat.getColor(context, R.color.pompadour);
        colorBurningCoals = ContextCompat.getColor(context, R.color.burning_coals);
        colorOldPrune = ContextCompat.getColor(context, R.color.old_prune);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling mid-check clears loading and closes the dialog. Because timeConfirmed stays
        // false, the next onResume starts the check again.
        if (loading) {
            countdownTask.cancel(true);
            loading = false;
            openDeviceSettings();
        }

        // Pairs with the register call in onResume, so bus events reach this fragment only while
        // it is resumed.
        Application.getInstance().getRepository().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talrinia_step_one, container, false);

        colorIcon = rootView.findViewById(R.id.color_icon);
        preparationInput = rootView.findViewById(R.id.preparation);
        View preparationView = rootView.findViewById(R.id.preparation_view);
        preparationView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!timeConfirmed && !loading) {
            DialogHelper.showLoadingDialog(
                    (AppCompatActivity) getActivity());

            loading = true;
            countdownTask.execute(System.currentTimeMillis());
        }

        Application.getInstance().getRepository().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The type is saved as its ordinal or the MIN_VALUE sentinel, and onViewCreated reads all
        // three keys back.
        outState.putBoolean("time_confirmed", timeConfirmed);
        outState.putInt("type_selection", insulinType);
        outState.putString("preparation_selection", preparationInput.getText().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            timeConfirmed = savedInstanceState.getBoolean("time_confirmed", false);
            // A restored type is replayed as a preparation event, which also recolours the icon
            // and sends the saved data to the host. The stored ordinal must be a valid index into
            // Insulin.Type.values().
            insulinType = savedInstanceState.getInt("type_selection", insulinType);

            if (insulinType != Integer.MIN_VALUE) {
                onPreparationClickEvent(new TypedText(
                        savedInstanceState.getString("preparation_selection"),
                        Insulin.Type.values()[insulinType]));
            }
        }

        // A new task is built on every view creation, after any restore, so onResume always has
        // one to execute.
        countdownTask = new DateFormatter.CountdownTask(new DateFormatter.CountdownTask.CountdownListener() {
            @Override
            public void onResult(Long result, Long millis) {
                loading = false;
                openDeviceSettings();

                // Accept a clock difference of less than one minute
                if (result != null && Math.abs(result - millis) < 60 * 1000) {
                    timeConfirmed = true;
                } else {
                    DialogHelper.showTimeMismatchDialog(
                            (AppCompatActivity) getActivity());
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preparation_view) {
            showPreparationDialog();
        }
    }

    @Subscribe
    public void onDialogClickEvent(DialogClickEvent event) {
        // On the mismatch dialog, positive accepts the clock anyway and negative escalates to the
        // warning dialog. On the warning dialog, negative tells the host the flow is unsupported.
        // Other ids and buttons are ignored.
        switch (event.getClickEventId()) {
            case DialogHelper.CLICK_TIME_MISMATCH:
                if (event.getWhich() == DialogInterface.BUTTON_POSITIVE) {
                    timeConfirmed = true;
                } else if (event.getWhich() == DialogInterface.BUTTON_NEGATIVE) {
                    DialogHelper.showTimeWarningDialog(
                            (AppCompatActivity) getActivity());
                }
                break;
            case DialogHelper.CLICK_TIME_WARNING:
                if (event.getWhich() == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onUnsupported();
                }
                break;
        }
    }

    @Subscribe
    public void onPreparationClickEvent(TypedText preparation) {
        CharSequence text = preparation.getText();
        Insulin.Type type = preparation.getType();
        // The field is rewritten only when the text differs, which leaves it untouched when the
        // event carries the field's own text.
        if (!TextUtils.equals(text, preparationInput.getText())) {
            preparationInput.setText(text);
        }
        if (Insulin.Type.NONE != type) {
            setInsulinType(preparation.getType().ordinal());
        }
        updateColorIcon(text);

        // The soft keyboard is hidden from whichever view holds focus, if any.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }

        // The listener is null after onDetach, and then nothing is sent to the host.
        if (listener != null) {
            HashMap<String, Object> stepData = new HashMap<>();
            stepData.put("color", insulinColor);
            stepData.put("type", insulinType);
            stepData.put("preparation", text);
            // The dose per increment is looked up from the same name that chose the colour.
            stepData.put("dose_per_increment", InsulinUtils.getDosePerIncrement(getContext(), text.toString()));
            listener.navigateToStep(getStepId(), stepData);
        }
    }
}
