/*
 * Lists the doctors stored in the local doctors table and lets the user search for more by bsnr,
 * name and city. onCreate reads the table synchronously and folds rows that share a doctor_id into
 * one Doctor holding all its addresses. It then builds one clickable row per doctor, and a tap
 * opens DoctorDetailsDialog for that doctor. A search is sent through SyncRequests, and its answer
 * comes back as a DoctorList event on the repository bus, received by DoctorsSearchListener only
 * while the activity is resumed. A non-null result opens DoctorGrantDialog and a null one an error
 * dialog.
 */
package com.prirorio.esysta.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Address;
import com.prirorio.esysta.entity.Doctor;

import app.dialog.DoctorDetailsDialog;
import app.dialog.DoctorGrantDialog;
import app.dialog.OptionsDialog;
import app.events.DoctorList;
import com.squareup.otto.Subscribe;
import app.sync.SyncRequests;
import app.log.AppPreferences;
import app.log.DeviceSupport;
import app.log.DialogHelper;

import java.util.ArrayList;

public class MyDoctorsActivity extends NavigationActivity {

    /**
     * Bus subscriber for search results: a null list is treated as no doctors found, while any
     * non-null list, even an empty one, goes to the grant dialog.
     */
    private class DoctorsSearchListener {

        @Subscribe
        public void onDoctorsFound(DoctorList event) {
            if (event.getDoctors() != null) {
                showDoctorsList(event.getDoctors());
            } else {
                showErrorDialog(R.string.search_no_doctors_found_dialog_title, R.string.search_no_doctors_found_dialog_text);
            }
        }

    }

    private EditText bsnrEditText;
    private EditText nameEditText;
    private EditText cityEditText;
    private LinearLayout doctorsLayout;
    private ContentResolver contentResolver;
    /**
     * Doctors in load order; each displayed row's view id is its index in this list, which is how
     * a tap finds its doctor.
     */
    private ArrayList<Doctor> doctors;
    private DoctorsSearchListener doctorsListener;

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is not null while the base class sets up;
        // loadDoctors replaces it below.
        doctors = new ArrayList<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_doctors);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Button searchDoctorsButton = (Button) findViewById(R.id.search_doctors_button);
        bsnrEditText = (EditText) findViewById(R.id.search_doctors_bsnr_edittext);
        nameEditText = (EditText) findViewById(R.id.search_doctors_name_edittext);
        cityEditText = (EditText) findViewById(R.id.search_doctors_city_edittext);
        doctorsLayout = (LinearLayout) findViewById(R.id.doctors_with_access_layout);
        if (doctorsListener == null) {
            doctorsListener = new DoctorsSearchListener();
        }
        contentResolver = getContentResolver();
        // contentResolver must be set first, since loadDoctors queries through it on this
        // thread.
        doctors = loadDoctors();
        showDoctors();
        searchDoctorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching is allowed only while the voucher features date lies in the future;
                // otherwise the voucher popup is shown instead.
                if(DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(MyDoctorsActivity.this))) {
                    String bsnr = bsnrEditText.getText().toString().trim();
                    String name = nameEditText.getText().toString().trim();
                    String city = cityEditText.getText().toString().trim();
                    // All three fields are checked before deciding, so every empty field gets its
                    // own error marker in one pass instead of stopping at the first.
                    boolean isSearchDataCompleted = true;
                    if (TextUtils.isEmpty(bsnr)) {
                        bsnrEditText.setError(getString(R.string.error_missing));
                        isSearchDataCompleted = false;
                    }
                    if (TextUtils.isEmpty(name)) {
                        nameEditText.setError(getString(R.string.error_missing));
                        isSearchDataCompleted = false;
                    }
                    if (TextUtils.isEmpty(city)) {
                        cityEditText.setError(getString(R.string.error_missing));
                        isSearchDataCompleted = false;
                    }
                    if (isSearchDataCompleted) {
                        searchDoctors(name, city, bsnr);
                    }
                }else{
                    showVoucherPopup(-1);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply finishes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Search results that arrive while paused are not delivered to this screen.
        Application.getInstance().getRepository().unregister(doctorsListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().getRepository().register(doctorsListener);
    }

    /* Implementation */
    private void showDoctors() {
        LinearLayout.LayoutParams layoutParams;
        TextView noDoctorsText =  (TextView) findViewById(R.id.no_doctors_textview);
        // With no stored doctors the list container is hidden and the no-doctors text shown
        // instead.
        if (doctors.size() == 0) {
            doctorsLayout.setVisibility(View.GONE);
            noDoctorsText.setVisibility(View.VISIBLE);
        } else {
            int i = 0;
            for (Doctor doctor : doctors) {
                final LinearLayout linearLayout = new LinearLayout(this);
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels; the row receives a copy of these params, so changing
                // the margins below for address lines leaves the row's own margins unchanged.
                layoutParams.setMargins(16, 16, 0, 16);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // The row's view id is its index in doctors, read back in the click listener
                // below.
                linearLayout.setId(i);

                TextView doctorName = new TextView(this);
                doctorName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                doctorName.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
                doctorName.setTypeface(doctorName.getTypeface(), Typeface.BOLD);
                doctorName.setText(doctor.getName());
                linearLayout.addView(doctorName);

                for (Address address : doctor.getAddresses()) {
                    TextView addressView = new TextView(this);
                    // Every address line of this row shares this one params object, with margins
                    // 16, 0, 0, 0.
                    layoutParams.setMargins(16, 0, 0, 0);
                    addressView.setLayoutParams(layoutParams);
                    addressView.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
                    addressView.setText(address.getAddress());
                    linearLayout.addView(addressView);
                }
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDoctorDetail(linearLayout.getId());
                    }
                });
                // Inserting at position 0 puts each new row on top, so doctors appear in reverse
                // load order: for [A, B, C] the screen shows C, B, A, and tapping the top row
                // passes id 2, which is C.
                doctorsLayout.addView(linearLayout, 0);
                i++;
            }
            noDoctorsText.setVisibility(View.GONE);
            doctorsLayout.setVisibility(View.VISIBLE);
        }
    }

    private ArrayList<Doctor> loadDoctors() {
        Doctor doctor;
        String[] projection = EsystaContract.DoctorsContract.PROJECTION;
        Cursor cursor;
        ArrayList<Address> addresses;
        ArrayList<Doctor> doctors = new ArrayList<>();
        ArrayList<Integer> doctorsIds = new ArrayList<>();
        Uri uri = EsystaContract.DoctorsContract.CONTENT_URI;
        // Putting DISTINCT inside the projection makes this first query return each doctor_id
        // once.
        String[] projectionDistinctDoctorIds = new String[]{"DISTINCT doctor_id"};
        cursor = contentResolver.query(
                uri,
                projectionDistinctDoctorIds,
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            doctorsIds.add(cursor.getInt(cursor.getColumnIndexOrThrow("doctor_id")));
        }
        cursor.close();
        // One further query per doctor fetches all its rows; each row repeats the doctor's fields
        // plus one address, so the doctor is rebuilt from every row (the last one wins) and each
        // row adds one address; two rows for doctor 7 give one Doctor with two addresses.
        for(Integer doctorId : doctorsIds) {
            doctor = new Doctor();
            addresses = new ArrayList<>();
            String selection = "doctor_id = ? ";
            String[] selectionArgs = {String.valueOf(doctorId)};
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                doctor = Doctor.doctorWithoutAddressFromCursor(cursor);
                addresses.add(Doctor.getAddressFromCursor(cursor));
            }
            cursor.close();
            doctor.setAddresses(addresses);
            doctors.add(doctor);
        }
        return doctors;
    }

    private void searchDoctors(String name, String city, String bsnr) {
        SyncRequests.searchAvailableDoctors(this, name, city, bsnr);
    }

    /**
     * doctorId is a position in doctors, turned here into that doctor's own id for the dialog.
     */
    private void showDoctorDetail(int doctorId) {
        Bundle args = new Bundle();
        args.putInt("doctor_detail_doctor_id", doctors.get(doctorId).getDoctor_id());
        DoctorDetailsDialog fragment = new DoctorDetailsDialog();
        fragment.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, DoctorDetailsDialog.TAG);
    }

    private void showDoctorsList(ArrayList<Doctor> doctors) {
        Bundle args = new Bundle();
        // Each found doctor is stored under its own indexed key: doctors_list_id_0,
        // doctors_list_id_1 and so on; no count is stored alongside.
        for(int i = 0; i<doctors.size(); i++) {
            String key = "doctors_list_id_" + i;
            args.putSerializable(key, doctors.get(i));
        }
        DoctorGrantDialog fragment = new DoctorGrantDialog();
        fragment.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, DoctorGrantDialog.TAG);
    }

    private void showErrorDialog(int title_id, int message_id) {
        // Builds a one-button OptionsDialog from string resource ids, with the platform OK text on
        // its positive button.
        OptionsDialog fragment = new OptionsDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", title_id);
        args.putInt("message_id", message_id);
        args.putInt("positive_button_id", android.R.string.ok);
        fragment.setArguments(args);
        DialogHelper.showDialog(getSupportFragmentManager(), fragment, OptionsDialog.TAG);
    }
}
