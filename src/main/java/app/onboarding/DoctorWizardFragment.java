/*
 * Lets the user search for doctors by BSNR, name and city and shows which doctor last got access.
 * The search button checks that all three fields are filled before passing them to SyncRequests.
 * Results come back as a DoctorList event on the application repository's bus, and
 * DoctorsFoundHandler receives them only between onResume and onPause. It opens a grant dialog
 * listing the doctors or an error dialog. A window-focus listener, registered over the same span,
 * re-reads the most recently accessed doctor each time the window gains focus and updates the
 * access text.
 */
package app.onboarding;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Doctor;

import java.util.ArrayList;

import app.dialog.DoctorGrantDialog;
import app.dialog.OptionsDialog;
import app.events.DoctorList;
import app.log.DialogHelper;
import app.sync.SyncRequests;

public class DoctorWizardFragment extends Fragment {

    private ContentResolver contentResolver;
    private EditText bsnrEditText;
    private EditText nameEditText;
    private EditText cityEditText;
    private TextView accessTextView;

    /**
     * Built once in onCreateView and reused, so the same instance is added in onResume and removed
     * in onPause.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    /**
     * Kept across view recreation so that unregister in onPause receives the object that register
     * in onResume got.
     */
    private DoctorsFoundHandler doctorsHandler;

    //region Methods

    private void hideKeyboardAndClearFocus() {
        // The keyboard is hidden for each of the three fields, because any one of them may hold
        // it. Turning focusability off drops the current focus. setFocusableInTouchMode(true) then
        // makes each field focusable again, so a later tap still focuses it.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(nameEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMgr.hideSoftInputFromWindow(cityEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMgr.hideSoftInputFromWindow(bsnrEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        nameEditText.setFocusable(false);
        nameEditText.setFocusableInTouchMode(true);
        cityEditText.setFocusable(false);
        cityEditText.setFocusableInTouchMode(true);
        bsnrEditText.setFocusable(false);
        bsnrEditText.setFocusableInTouchMode(true);
    }

    /**
     * Sorting by access_timestamp descending makes the first row the doctor with the newest
     * access. The method returns null for an empty table, and the cursor is closed on both paths.
     */
    private Doctor findCurrentDoctor() {
        Cursor doctorCursor = contentResolver.query(EsystaContract.DoctorsContract.CONTENT_URI, new String[]{}, null,
                null, "access_timestamp DESC");

        if (doctorCursor.getCount() > 0 && doctorCursor.moveToFirst()) {
            Doctor doctor = Doctor.doctorWithoutAddressFromCursor(doctorCursor);
            doctorCursor.close();
            return doctor;
        }
        doctorCursor.close();
        return null;
    }

    private void saveDoctorSearch(String name, String city, String bsnr) {
        SyncRequests.searchAvailableDoctors(getContext(), name, city, bsnr);
    }

    /**
     * Each doctor gets its own numbered key, so two doctors land under doctors_list_id_0 and
     * doctors_list_id_1. The child fragment manager ties the dialog to this fragment.
     */
    private void showDoctorsDialog(ArrayList<Doctor> doctors) {
        Bundle args = new Bundle();
        for (int i = 0; i < doctors.size(); i++) {
            args.putSerializable("doctors_list_id_" + i, doctors.get(i));
        }
        DoctorGrantDialog dialog = new DoctorGrantDialog();
        dialog.setArguments(args);
        DialogHelper.showDialog(getChildFragmentManager(), dialog, DoctorGrantDialog.TAG);
    }

    /**
     * title and message are string resource ids. The dialog offers only an OK button.
     */
    private void showErrorDialog(int title, int message) {
        OptionsDialog dialog = new OptionsDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("title_id", title);
        bundle.putInt("message_id", message);
        bundle.putInt("positive_button_id", android.R.string.ok);
        dialog.setArguments(bundle);

        DialogHelper.showDialog(getChildFragmentManager(), dialog, OptionsDialog.TAG);
    }

    //endregion Methods

    //region Lifecycle

    @Override
    public void onPause() {
        super.onPause();
        // Search results are handled only while resumed. The handler is registered in onResume and
        // removed here.
        Application.getInstance().getRepository().unregister(doctorsHandler);
        // The focus listener is removed as well, so the provider is not queried while the fragment
        // is paused.
        accessTextView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().getRepository().register(doctorsHandler);
        accessTextView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_onboarding_wizard_doctor, container, false);

        Button searchButton = view.findViewById(R.id.search_doctors_button);

        bsnrEditText = view.findViewById(R.id.search_doctors_bsnr_edittext);
        nameEditText = view.findViewById(R.id.search_doctors_name_edittext);
        cityEditText = view.findViewById(R.id.search_doctors_city_edittext);
        accessTextView = view.findViewById(R.id.doctor_access_textview);

        // findCurrentDoctor relies on this resolver, and it is set before the focus listener can
        // be registered in onResume.
        contentResolver = getContext().getContentResolver();

        if (doctorsHandler == null) {
            doctorsHandler = new DoctorsFoundHandler();
        }

        if (focusListener == null) {
            focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Only focus gains start the lookup. Losing focus leaves the access text as it
                    // is.
                    if (hasFocus) {
                        Doctor doctor = findCurrentDoctor();
                        if (doctor != null) {
                            accessTextView.setText(String.format(getContext().getString(R.string.onboarding_wizard_doctor_access), doctor.getName()));
                            accessTextView.setVisibility(View.VISIBLE);
                            // Once a doctor has access, the keyboard is dismissed so the
                            // confirmation text is not covered.
                            hideKeyboardAndClearFocus();
                        } else {
                            accessTextView.setVisibility(View.GONE);
                        }
                    }
                }
            };
        }
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each value is trimmed, so a field holding only spaces counts as empty.
                String bsnr = bsnrEditText.getText().toString().trim();
                String name = nameEditText.getText().toString().trim();
                String city = cityEditText.getText().toString().trim();
                // All three checks run without an early return, so every empty field shows its own
                // error in the same click.
                boolean shouldSearch = true;

                if (TextUtils.isEmpty(bsnr)) {
                    bsnrEditText.setError(getString(R.string.error_missing));
                    shouldSearch = false;
                }
                if (TextUtils.isEmpty(name)) {
                    nameEditText.setError(getString(R.string.error_missing));
                    shouldSearch = false;
                }
                if (TextUtils.isEmpty(city)) {
                    cityEditText.setError(getString(R.string.error_missing));
                    shouldSearch = false;
                }

                if (shouldSearch) {
                    // The arguments go in the order name, city, bsnr, which differs from the order
                    // the fields are read.
                    saveDoctorSearch(name, city, bsnr);
                }
            }
        });
        return view;
    }

    //endregion Lifecycle

    //region Event-Handling

    private class DoctorsFoundHandler {
        @com.squareup.otto.Subscribe
        public void onDoctorsFound(DoctorList doctors) {
            // A null list leads to the no-doctors error. A non-null list, even an empty one, opens
            // the grant dialog.
            if (doctors.getDoctors() != null) {
                showDoctorsDialog(doctors.getDoctors());
            } else {
                showErrorDialog(R.string.search_no_doctors_found_dialog_title, R.string.search_no_doctors_found_dialog_text);
            }
        }
    }

    //endregion Event-Handling
}
