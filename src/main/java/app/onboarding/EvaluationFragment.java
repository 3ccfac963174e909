/*
 * Shows the latest evaluation as a traffic-light image with its description and time, or a voucher
 * prompt when the voucher check fails. onCreateView binds the views and starts a CursorLoader over
 * the evaluations provider. onLoadFinished calls updateDetailsButton, fills the text and colour
 * from the first row, and then redraws the image through updateColorIndicator. evaluationColor is
 * the state these three methods share: the locked state and an empty result set it to GREY, and
 * any value other than RED, YELLOW or GREEN draws the white image.
 */
package app.onboarding;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.ui.EvaluationActivity;

import app.dialog.VoucherInputDialog;
import app.log.DateFormatter;
import app.log.DeviceSupport;
import app.log.DialogHelper;
import app.log.AppPreferences;
import com.prirorio.esysta.data.EsystaContract;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class EvaluationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private ImageView colorIndicator;
    private TextView descriptionView;
    private TextView dateView;
    private View rootView;
    /**
     * Null until the first load or lock; a null value falls through to the white image in
     * updateColorIndicator.
     */
    private Evaluation.Color evaluationColor;
    private Button detailsButton;
    private Drawable activeIcon;
    private Drawable inactiveIcon;

    /**
     * Both branches set both click listeners, so switching state never leaves the other state's
     * handler attached.
     */
    private void updateDetailsButton()
    {
        if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getContext())))
        {
            detailsButton.setTextColor(getResources().getColor(android.R.color.white));
            // Sizing the drawable to its intrinsic bounds first lets the following
            // setCompoundDrawables call draw it at that size.
            detailsButton.setCompoundDrawablesWithIntrinsicBounds(activeIcon, null, null, null);
            detailsButton.setCompoundDrawables(activeIcon, null, null, null);
            // Removes the page-wide popup listener set by the locked branch.
            rootView.setOnClickListener(null);

            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), EvaluationActivity.class));
                }
            });
        }
        else
        {
            descriptionView.setText(getString(R.string.popup_voucher_evaluation_subheader) + "\n" + getString(R.string.evaluation_no_voucher));
            dateView.setText("");

            detailsButton.setTextColor(getResources().getColor(R.color.icon_inactive));
            detailsButton.setCompoundDrawablesWithIntrinsicBounds(inactiveIcon, null, null, null);
            detailsButton.setCompoundDrawables(inactiveIcon, null, null, null);
            // Only the field changes here; the image is redrawn by updateColorIndicator, which
            // only onLoadFinished calls.
            evaluationColor = Evaluation.Color.GREY;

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
        // Passes 10 as the activity id; the empowerment page passes 11 to the same dialog.
        args.putInt("popup_voucher_activity_id", 10);
        dialog.setArguments(args);
        // The dialog goes through the child fragment manager, so this fragment owns it.
        DialogHelper.showDialog(getChildFragmentManager(), dialog, VoucherInputDialog.TAG);
    }

    /**
     * Maps the colour to a traffic-light drawable; GREY and null both reach the else branch and
     * show the white image.
     */
    private void updateColorIndicator()
    {
        if (evaluationColor == Evaluation.Color.RED)
        {
            colorIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ampel_score_red));
        }
        else if (evaluationColor == Evaluation.Color.YELLOW)
        {
            colorIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ampel_score_yellow));
        }
        else if (evaluationColor == Evaluation.Color.GREEN)
        {
            colorIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ampel_score_green));
        }
        else
        {
            colorIndicator.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ampel_score_white));
        }
    }

    @Override
    public void onResume()
    {
        // Re-checks the voucher state on every resume without reloading the evaluation.
        updateDetailsButton();
        super.onResume();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Called first, so the no-voucher text is written before the branch below can replace it.
        updateDetailsButton();

        if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(getContext())))
        {
            // Only the first row is used; the loader gives no sort order, so the provider decides
            // which row that is.
            if (cursor.moveToFirst())
            {
                evaluationColor = Evaluation.getColorFromCursor(cursor);
                descriptionView.setText(Evaluation.getDescriptionFromCursor(cursor));
                // Unlike the empowerment page, this shows date and time of the evaluation.
                dateView.setText(DateFormatter.formatDateTime(getContext(), Evaluation.getDateFromCursor(cursor)));
            }
            else
            {
                // An empty table with an active voucher still resets the colour, so the image
                // below turns white.
                evaluationColor = Evaluation.Color.GREY;
                descriptionView.setText(R.string.no_evaluation_available);
            }
        }

        // Runs on every load result, locked or not, so a GREY colour set by the locked state gets
        // drawn here.
        updateColorIndicator();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the whole evaluations table with no selection and no sort order.
        return new CursorLoader(getContext(), EsystaContract.EvaluationsContract.CONTENT_URI, EsystaContract.EvaluationsContract.PROJECTION,
                null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_page_three, container, false);

        colorIndicator = (ImageView) rootView.findViewById(R.id.evaluation);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        detailsButton = (Button) rootView.findViewById(R.id.buttonDetailsEvaluation);
        dateView = (TextView) rootView.findViewById(R.id.date);
        activeIcon = getResources().getDrawable(R.drawable.ic_expand_more_white);
        inactiveIcon = getResources().getDrawable(R.drawable.ic_expand_more_inactive);

        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }
}
