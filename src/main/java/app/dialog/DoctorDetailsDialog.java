/*
 * Shows one stored doctor's name, access timestamp and addresses, and lets the user ask for that
 * doctor's access to be deleted. onCreateDialog reads the doctor id from the arguments, rebuilds
 * the Doctor from the content provider through loadDoctor, and adds two text views per address.
 * The delete button only sends the request. The dialog then waits for a repository event:
 * DoctorDetailsEventHandler closes it on a DoctorHolder or shows an error on a Flag. The handler
 * is registered only between onStart and onStop, and every dismissal recreates the host activity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Address;
import com.prirorio.esysta.entity.Doctor;

import app.events.DoctorHolder;
import app.events.Flag;
import app.log.DateFormatter;
import app.sync.SyncRequests;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Objects;

public class DoctorDetailsDialog extends DialogFragment {
    public static final String TAG = "n";
    /**
     * Built by loadDoctor in onCreateDialog; deleteAccess reads its id, so it is always loaded
     * before either button can be pressed.
     */
    Doctor doctor;
    /**
     * Target of addAddressViews; it must be assigned before the address loop in onCreateDialog
     * runs.
     */
    LinearLayout addressContainer;
    /**
     * Created in onCreateDialog, which the fragment runs before onStart, so register never
     * receives null. The null check reuses one instance, so unregister removes the same object
     * that register added.
     */
    private DoctorDetailsEventHandler eventHandler;
    private TextView errorTextView;

    @Override
    public void onStart() {
        super.onStart();
        // While unregistered, the handler's @Subscribe methods are not called for posted events.
        Application.getInstance().getRepository().register(eventHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        Application.getInstance().getRepository().unregister(eventHandler);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The arguments must be present and hold the id. If no row matches, loadDoctor returns a
        // blank Doctor with an empty address list.
        doctor = loadDoctor(getArguments().getInt("doctor_detail_doctor_id"));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Dialog_Primary);

        View doctorDetailView = View.inflate(getActivity(), R.layout.dialog_doctor_details, null);

        Button deleteButton = (Button) doctorDetailView.findViewById(R.id.delete_access_button);
        Button backButton = (Button) doctorDetailView.findViewById((R.id.back_button));
        TextView nameTextView = (TextView) doctorDetailView.findViewById(R.id.doctor_details_name_textview);
        TextView timestampTextView = (TextView) doctorDetailView.findViewById(R.id.doctor_details_access_timestamp_textview);
        addressContainer = (LinearLayout) doctorDetailView.findViewById(R.id.doctor_details_address_container);
        errorTextView = (TextView) doctorDetailView.findViewById(R.id.doctor_delete_error_textview);

        nameTextView.setText(doctor.getName());
        timestampTextView.setText(String.format(getContext().getString(R.string.doctor_details_timestamp), DateFormatter.formatDate(getContext(), Long.valueOf(doctor.getAccess_timestamp()))));

        for (Address address : doctor.getAddresses()) {
            addAddressViews(address);
        }

        if (eventHandler == null) {
            eventHandler = new DoctorDetailsEventHandler();
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccess();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setView(doctorDetailView);
        Dialog dialog = builder.create();
        // ADJUST_RESIZE lets the window shrink instead of being covered when a keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // requireNonNull throws if the fragment is no longer attached. Otherwise the host activity
        // is recreated on every dismissal, whether by the back button or after a delete.
        Objects.requireNonNull(getActivity()).recreate();
        super.onDismiss(dialogInterface);
    }

    /**
     * Appends an address line and a phone/fax line to addressContainer. The margin of 16 and the
     * top padding of 32 are raw pixel values, and both views share one LayoutParams instance.
     */
    private void addAddressViews(Address address) {

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(16, 0, 0, 0);

        TextView addressTextView = new TextView(getContext());
        addressTextView.setPadding(0, 32, 0, 0);
        addressTextView.setLayoutParams(linearLayoutParams);
        addressTextView.setTextAppearance(R.style.TextAppearance_AppCompat_Body2);
        addressTextView.setText(address.getAddress());

        TextView phoneTextView = new TextView(getContext());
        phoneTextView.setLayoutParams(linearLayoutParams);
        phoneTextView.setTextAppearance(R.style.TextAppearance_AppCompat_Body2);
        // The phone number fills two format slots and the fax a third. A null fax is replaced by
        // the no_information text.
        String phoneString = String.format(getContext().getString(R.string.phone_number_link), address.getPhone(), address.getPhone(), address.getFax() != null ? address.getFax() : getContext().getString(R.string.no_information));
        // The formatted string is parsed as HTML, and LinkMovementMethod below makes the resulting
        // link spans respond to taps.
        Spanned formattedPhoneString = Html.fromHtml(phoneString, Html.FROM_HTML_MODE_LEGACY);
        phoneTextView.setText(formattedPhoneString);
        phoneTextView.setAutoLinkMask(Linkify.ALL);
        phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
        phoneTextView.setClickable(true);

        addressContainer.addView(addressTextView);
        addressContainer.addView(phoneTextView);
    }

    /**
     * Each cursor row holds the doctor plus one address, so a doctor with three addresses yields
     * three rows. The doctor fields are read again from every row, and the last one wins; each row
     * adds one address. With no rows, a blank Doctor with an empty list is returned. The query
     * runs on the calling thread.
     */
    private Doctor loadDoctor(int doctorId) {
        Doctor doctor = new Doctor();
        ArrayList<Address> addresses = new ArrayList<>();
        String selection = "doctor_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(doctorId)};
        ContentResolver contentResolver = requireActivity().getContentResolver();
        Cursor cursor = contentResolver.query(EsystaContract.DoctorsContract.CONTENT_URI, EsystaContract.DoctorsContract.PROJECTION, selection, selectionArgs, null);

        while (cursor.moveToNext()) {
            doctor = Doctor.doctorWithoutAddressFromCursor(cursor);
            addresses.add(Doctor.getAddressFromCursor(cursor));
        }
        doctor.setAddresses(addresses);
        cursor.close();
        return doctor;
    }

    private void deleteAccess() {
        // Only starts the request. Success or failure comes back as an event to
        // DoctorDetailsEventHandler, and until then the dialog stays open.
        SyncRequests.deleteDoctorAccess(getContext(), doctor.getDoctor_id());
    }

    /**
     * Any DoctorHolder closes the dialog, whichever doctor it carries. A Flag shows an error
     * without closing: an enabled flag picks the no-connection message, otherwise the general
     * error is shown.
     */
    private class DoctorDetailsEventHandler {
        @Subscribe
        public void onDoctorEvent(DoctorHolder doctorHolder) {
            dismiss();
        }

        @Subscribe
        public void onApiErrorEvent(Flag apiErrorFlag) {
            if (apiErrorFlag.isEnabled()) {
                errorTextView.setText(R.string.no_data_connection);
            } else {
                errorTextView.setText(R.string.error_general);
            }
            errorTextView.setVisibility(View.VISIBLE);
        }
    }
}
