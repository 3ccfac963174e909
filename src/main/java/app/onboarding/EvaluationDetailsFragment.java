/*
 * Shows the details of one evaluation: a header row for the whole day, then one row per detail
 * entry, each with a name, a description and an icon tinted by its colour. onCreate reads the
 * evaluation from the fragment arguments into the static selectedEvaluation. onViewCreated then
 * uses it to fill the date heading and calls populateDetails, which adds each row through addRow
 * into the details container. The back button does no navigation itself; it posts a
 * BackClickedEvent to the application's event repository.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.EvaluationDetails;

import app.events.BackClickedEvent;
import app.log.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EvaluationDetailsFragment extends Fragment {
    public static final String TAG = EvaluationDetailsFragment.class.getName() + ".TLE";

    /**
     * Static, so every instance of this fragment shares one selected evaluation, and each onCreate
     * overwrites it from that fragment's arguments.
     */
    public static Evaluation selectedEvaluation;

    private LinearLayout detailsContainer;
    private View emptyView;

    /**
     * Unpacks one detail entry into the name, colour and description that addRow needs.
     */
    private void addDetailRow(EvaluationDetails details){
        if (details == null){
            View rowView = View.inflate(getContext(), R.layout.evaluation_table_details_item, null);
            rowView.findViewById(R.id.divider).setVisibility(View.GONE);
            return;
        }
        String name = details.getName();
        String description = details.getDescription();
        Evaluation.Color color = details.getColor();
        addRow(name, color, description);
    }


    /**
     * RED, YELLOW and GREEN map to their colour resources; any other value, null included, falls
     * through to grey. Rows are appended to the end of detailsContainer, so they appear in the
     * order of the calls.
     */
    private void addRow(String name, Evaluation.Color color, String description){
        View rowView = View.inflate(getContext(), R.layout.evaluation_table_details_item, null);
        TextView nameText = rowView.findViewById(R.id.name);
        TextView descriptionText = rowView.findViewById(R.id.description);
        ImageView imageView = rowView.findViewById(R.id.image);
        nameText.setText(name);
        descriptionText.setText(description);
        if (color == Evaluation.Color.RED){
            imageView.setColorFilter(getContext().getColor(R.color.red));
        } else if (color == Evaluation.Color.YELLOW){
            imageView.setColorFilter(getContext().getColor(R.color.yellow));

        } else if (color == Evaluation.Color.GREEN){
            imageView.setColorFilter(getContext().getColor(R.color.green));

        } else {
            imageView.setColorFilter(getContext().getColor(R.color.grey));

        }
        detailsContainer.addView(rowView);

    }

    /**
     * Needs detailsContainer and emptyView, which onViewCreated assigns before calling here. A
     * null list shows the empty view and adds no rows, not even the day header; an empty but
     * non-null list still adds the header row.
     */
    private void populateDetails() {
        ArrayList<EvaluationDetails> details = selectedEvaluation.getDetails();
        if (details == null){
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        String title = this.getString(R.string.title_day_evaluation);
        String description = selectedEvaluation.getDescription();
        addRow(title, selectedEvaluation.getColor(), description);
        for (EvaluationDetails details1 : details) {
            addDetailRow(details1);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evaluation_table_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button backButton = view.findViewById(R.id.back_button);

        backButton.setOnClickListener(v -> {
            goBack(v);
        });

        // With no evaluation, only the back button is wired; the container fields stay null, so
        // populateDetails must not run.
        if (selectedEvaluation == null) {
            return;
        }
        this.detailsContainer = view.findViewById(R.id.details);
        this.emptyView = view.findViewById(R.id.empty);

        TextView dateText = view.findViewById(R.id.text_date);
        // The heading is the weekday name, taken from the week_days array at the
        // Calendar.DAY_OF_WEEK value, then a space and the formatted date of the evaluation's
        // timestamp.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(selectedEvaluation.getDate());
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String week = getContext().getResources().getStringArray(R.array.week_days)[
                dayOfWeek];
        String date = DateFormatter.formatDate(cal);
        String text = week + " " + date;
        dateText.setText(text);

        populateDetails();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "evaluation_record" key that onCreate reads from the arguments.
        outState.putSerializable("evaluation_record", selectedEvaluation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle. getArguments() returning null
        // throws here, and a value under "evaluation_record" that is not an Evaluation fails the
        // cast.
        selectedEvaluation = (Evaluation) getArguments().getSerializable("evaluation_record");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static and ignores the clicked view; whatever listens for BackClickedEvent on the repository
     * performs the navigation.
     */
    private static void goBack(View view) {
        Application.getInstance().getRepository().post(new BackClickedEvent());
    }
}
