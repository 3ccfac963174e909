/*
 * Lists doctors passed in the arguments as radio buttons beside their addresses and requests
 * access for the checked one. onCreateDialog unpacks the Doctor objects, then populateDoctors
 * fills two parallel views: doctorRadioGroup gets one button per doctor, and doctorListContainer
 * gets the matching name and address block. The grant button only sends a request.
 * GrantEventHandler, registered between onStart and onStop, receives the result, stores the doctor
 * in the content provider unless it is already there, and closes the dialog. Selection, duplicate
 * and request errors all share errorTextView.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Address;
import com.prirorio.esysta.entity.Doctor;
import com.prirorio.esysta.ui.MyDoctorsActivity;

import app.events.DoctorHolder;
import app.events.Flag;
import app.sync.SyncRequests;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * This dialog provides the user with a list of doctors returned by a query. It is possible to select a doctor
 * and authorize it.
 */
public class DoctorGrantDialog extends DialogFragment {

    public static final String TAG = "p";
    /**
     * Order matches the argument index, and each radio button's id is its doctor's index in this
     * list.
     */
    private ArrayList<Doctor> doctors;
    private GrantEventHandler eventHandler;
    /**
     * Set in onCreateDialog, before onStart registers the handler that queries and inserts with
     * it.
     */
    private ContentResolver contentResolver;
    private RadioGroup doctorRadioGroup;
    private TextView errorTextView;
    private LinearLayout doctorListContainer;

    /**
     * linearLayoutParams starts with margins 16,16,0,16 and is copied for the outer layout. The
     * later setMargins(16,8,0,0) therefore affects only the address views, which all share that
     * one mutated instance. All values are raw pixels.
     */
    private void addDoctorView(Doctor doctor) {
        LinearLayout layout = new LinearLayout(getContext());

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(16, 16, 0, 16);

        layout.setLayoutParams(new LinearLayout.LayoutParams(linearLayoutParams));

        layout.setOrientation(LinearLayout.VERTICAL);

        TextView nameTextView = new TextView(getContext());
        nameTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameTextView.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
        nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.BOLD);
        nameTextView.setText(doctor.getName());
        layout.addView(nameTextView);

        for (Address address : doctor.getAddresses()) {
            TextView addressTextView = new TextView(getContext());
            linearLayoutParams.setMargins(16, 8, 0, 0);
            addressTextView.setLayoutParams(linearLayoutParams);
            addressTextView.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
            addressTextView.setText(address.getAddress());
            layout.addView(addressTextView);
        }
        doctorListContainer.addView(layout);
    }

    /**
     * The doctor's list index becomes the view id, so getCheckedRadioButtonId can be passed
     * straight to doctors.get. The weight is the doctor's address count.
     */
    private void addRadioButton(int index, int addressCount) {
        final RadioButton radioButton = new RadioButton(getContext());
        RadioGroup.LayoutParams radioButtonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        radioButtonParams.weight = addressCount;
        radioButton.setLayoutParams(radioButtonParams);
        radioButton.setId(index);
        radioButton.setGravity(Gravity.START);
        doctorRadioGroup.addView(radioButton);
    }

    /**
     * weightSum equals the total address count, so each button's share of the group follows its
     * doctor's address count. Doctors with 1 and 3 addresses give a sum of 4 and shares of 1/4 and
     * 3/4. With no doctors the sum is 0 and no buttons are added.
     */
    private void populateDoctors() {
        int accumulatedWeight = 0;
        for (int i = 0; i < doctors.size(); i++) {
            Doctor doctor = doctors.get(i);
            addRadioButton(i, doctor.getAddresses().size());
            addDoctorView(doctor);
            accumulatedWeight += doctor.getAddresses().size();
        }
        doctorRadioGroup.setWeightSum(accumulatedWeight);

    }

    /**
     * selectedDoctorInt is a radio button id, which equals the doctor's index in doctors.
     */
    private void grantAccess(int selectedDoctorInt) {
        Doctor doctor = doctors.get(selectedDoctorInt);
        SyncRequests.grantDoctorAccess(getContext(), doctor.getDoctor_id());
    }

    @Override
    public void onStart() {
        super.onStart();
        Application.getInstance().getRepository().register(eventHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        Application.getInstance().getRepository().unregister(eventHandler);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        doctors = new ArrayList<>();
        Bundle bundle = getArguments();
        // Every key in the arguments counts as one doctor, so the bundle must hold only
        // doctors_list_id_0 to doctors_list_id_(n-1). With three keys, indexes 0, 1 and 2 are
        // read.
        int doctorsCount = bundle.keySet().size();
        for (int i = 0; i < doctorsCount; i++) {
            Doctor doc = (Doctor) bundle.getSerializable("doctors_list_id_" + i);
            doctors.add(doc);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);

        View doctorSearchResultView = View.inflate(getActivity(), R.layout.dialog_doctors_grant_access, null);

        Button grantAccessButton = (Button) doctorSearchResultView.findViewById(R.id.grant_access_button);
        Button newSearchButton = (Button) doctorSearchResultView.findViewById(R.id.new_search_button);
        doctorRadioGroup = (RadioGroup) doctorSearchResultView.findViewById(R.id.doctor_search_radio_group);
        doctorListContainer = (LinearLayout) doctorSearchResultView.findViewById((R.id.doctor_search_linear_layout));
        errorTextView = (TextView) doctorSearchResultView.findViewById(R.id.radio_group_doctor_error);

        populateDoctors();

        if (eventHandler == null) {
            eventHandler = new GrantEventHandler();
        }

        contentResolver = getActivity().getContentResolver();

        grantAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedDoctor = doctorRadioGroup.getCheckedRadioButtonId();
                // -1 is the RadioGroup value for nothing checked. The error stays visible until
                // the selection changes.
                if (selectedDoctor == -1) {
                    errorTextView.setText(R.string.error_no_doctor_radio_group);
                    errorTextView.setVisibility(View.VISIBLE);
                } else {
                    grantAccess(selectedDoctor);
                }
            }
        });

        newSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Any change of selection hides a shown error.
        doctorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                errorTextView.setVisibility(View.GONE);
            }
        });

        builder.setView(doctorSearchResultView);
        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Both containers are emptied. The host is recreated only when it is a MyDoctorsActivity;
        // other hosts are left as they are.
        doctorRadioGroup.removeAllViews();
        doctorListContainer.removeAllViews();
        Activity activity = getActivity();
        if (activity instanceof MyDoctorsActivity) {
            activity.recreate();
        }
        super.onDismiss(dialogInterface);
    }

    private class GrantEventHandler {
        @Subscribe
        public void onDoctorEvent(DoctorHolder doctorHolder) {
            // A doctor already stored under this doctor_id is reported instead of saved. Otherwise
            // one row per address is inserted, the same one-row-per-address shape that
            // DoctorDetailsDialog.loadDoctor reads back. A doctor with no addresses inserts
            // nothing but still closes the dialog.
            Doctor doctor = doctorHolder.getDoctor();
            Boolean doctorExists = false;
            String selection = "doctor_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(doctor.getDoctor_id())};
            Cursor cursor = contentResolver.query(EsystaContract.DoctorsContract.CONTENT_URI, EsystaContract.DoctorsContract.PROJECTION, selection, selectionArgs, null);

            // A null cursor counts as not found.
            if (cursor != null && cursor.getCount() > 0) {
                doctorExists = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (doctorExists) {
                errorTextView.setText(R.string.error_doctor_exists_radio_group);
                errorTextView.setVisibility(View.VISIBLE);
            } else {
                for (Address address : doctor.getAddresses()) {
                    ContentValues values = Doctor.doctorWithAddressToContentValues(doctor, address);
                    contentResolver.insert(EsystaContract.DoctorsContract.CONTENT_URI, values);
                }
                dismiss();
            }
        }

        @Subscribe
        public void onApiErrorEvent(Flag apiErrorFlag) {
            // Same mapping as the details dialog: an enabled flag shows the no-connection text,
            // otherwise the general error, and the dialog stays open.
            if (apiErrorFlag.isEnabled()) {
                errorTextView.setText(R.string.no_data_connection);
            } else {
                errorTextView.setText(R.string.error_general);
            }
            errorTextView.setVisibility(View.VISIBLE);
        }
    }
}
