/*
 * Shows the latest empowerment score on an onboarding page, or a voucher prompt when the voucher
 * check fails. onCreateView binds the views and starts a CursorLoader over the empowerment
 * provider. onLoadFinished first calls updateDetailsButton, which picks between the two states,
 * and then fills the period, title and description from the first row. updateDetailsButton repeats
 * the same DeviceSupport.isFutureTime check on each call, so onResume can switch the page between
 * states without a reload. In the locked state, tapping the page or the button opens a
 * VoucherInputDialog.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.EmpowermentScore;
import com.prirorio.esysta.ui.EmpowermentActivity;

import app.dialog.VoucherInputDialog;
import app.log.DateFormatter;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.log.AppPreferences;
import com.prirorio.esysta.data.EsystaContract;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EmpowermentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private View rootView;
    private TextView analysisPeriodView;
    private TextView messageHeaderView;
    private TextView messageBodyView;
    private Button detailsButton;
    /**
     * Loaded in onCreateView and reused as the button's left icon for the two states.
     */
    private Drawable activeIcon;
    private Drawable inactiveIcon;

    /**
     * Both branches set both the page and the button click listeners, so switching state never
     * leaves the other state's handler attached.
     */
    private void updateDetailsButton()
    {
        if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getContext())))
        {
            detailsButton.setTextColor(getResources().getColor(android.R.color.white));
            // The first call sizes the drawable to its intrinsic bounds, so the plain
            // setCompoundDrawables call after it draws with those bounds.
            detailsButton.setCompoundDrawablesWithIntrinsicBounds(activeIcon, null, null, null);
            detailsButton.setCompoundDrawables(activeIcon, null, null, null);
            // Removes the voucher-popup listener that the locked branch puts on the whole page.
            rootView.setOnClickListener(null);

            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), EmpowermentActivity.class));
                }
            });
        }
        else
        {
            // Replaces any score text shown earlier with the no-voucher notice, because
            // onLoadFinished fills these views only when the check passes.
            messageHeaderView.setText(getString(R.string.popup_voucher_trend_subheader) + "\n" + getString(R.string.evaluation_no_voucher));
            messageBodyView.setText("");
            analysisPeriodView.setText("");

            detailsButton.setTextColor(getResources().getColor(R.color.icon_inactive));
            detailsButton.setCompoundDrawablesWithIntrinsicBounds(inactiveIcon, null, null, null);
            detailsButton.setCompoundDrawables(inactiveIcon, null, null, null);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVoucherPopup();
                }
            });

            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVoucherPopup();
                }
            });
        }
    }

    private void showVoucherPopup()
    {
        VoucherInputDialog dialog = new VoucherInputDialog();
        Bundle args = new Bundle();
        // Passes 11 as the activity id; the evaluation page passes 10 to the same dialog.
        args.putInt("popup_voucher_activity_id", 11);
        dialog.setArguments(args);
        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        DialogHelper.showDialog(getChildFragmentManager(), dialog, VoucherInputDialog.TAG);
    }

    @Override
    public void onResume()
    {
        // Re-checks the voucher state each time the page resumes; the score text is not reloaded
        // here.
        updateDetailsButton();
        super.onResume();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Runs the state switch first, so the no-voucher text is in place before the branch below
        // can overwrite it.
        updateDetailsButton();

        // Only the first row is read, and onCreateLoader gives no sort order, so the provider
        // decides which row comes first; an empty cursor leaves the texts as they were.
        if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getContext())) && cursor.moveToFirst())
        {
            EmpowermentScore empowermentScore = EmpowermentScore.fromCursor(cursor);
            Calendar startDate = new GregorianCalendar();
            startDate.setTimeInMillis(empowermentScore.getDateInMillis());
            // The window covers seven calendar days ending on the score's day: a score dated the
            // 10th at 14:30 gives the 4th 00:00:00.000 to the 10th 23:59:59.999.
            startDate.add(GregorianCalendar.DATE, -6);
            startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
            startDate.set(GregorianCalendar.MINUTE, 0);
            startDate.set(GregorianCalendar.SECOND, 0);
            startDate.set(GregorianCalendar.MILLISECOND, 0);

            Calendar endDate = new GregorianCalendar();
            endDate.setTimeInMillis(empowermentScore.getDateInMillis());
            endDate.set(GregorianCalendar.HOUR_OF_DAY, 23);
            endDate.set(GregorianCalendar.MINUTE, 59);
            endDate.set(GregorianCalendar.SECOND, 59);
            endDate.set(GregorianCalendar.MILLISECOND, 999);

            String message = getString(R.string.analysis_period, DateFormatter.formatDate(getContext(), startDate.getTimeInMillis()), DateFormatter.formatDate(getContext(), endDate.getTimeInMillis()));

            analysisPeriodView.setText(message);
            messageHeaderView.setText(empowermentScore.getMessage().getTitle());
            messageBodyView.setText(empowermentScore.getMessage().getDescription());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads the whole empowerment table with its projection, with no selection and no sort
        // order.
        return new CursorLoader(getContext(), EsystaContract.EmpowermentContract.CONTENT_URI, EsystaContract.EmpowermentContract.PROJECTION,
                null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_page_four, container, false);
        analysisPeriodView = (TextView) rootView.findViewById(R.id.analysis_period);
        messageHeaderView = (TextView) rootView.findViewById(R.id.messageHeader);
        messageBodyView = (TextView) rootView.findViewById(R.id.messageBody);
        detailsButton = (Button) rootView.findViewById(R.id.buttonDetailsEmpowerment);
        activeIcon = getResources().getDrawable(R.drawable.ic_expand_more_white);
        inactiveIcon = getResources().getDrawable(R.drawable.ic_expand_more_inactive);

        // Loader id 0 is the only loader here; its results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }
}
