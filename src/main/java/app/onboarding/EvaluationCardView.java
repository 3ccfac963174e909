/*
 * Builds a card view for one evaluation: the constructor inflates the layout, looks up its child
 * views and, when an evaluation is given, binds its date, description, traffic-light image and one
 * expandable row per detail entry. Each row's description starts hidden and toggles when that row
 * is tapped. Tapping the whole evaluation area opens every hidden description or, if all are
 * already open, hides them all. Callers take the finished view from getRootView, and nothing is
 * rebound after construction.
 */
package app.onboarding;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.DateFormatter;

import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.EvaluationDetails;

import java.util.ArrayList;

public class EvaluationCardView {

    private final Evaluation evaluation;
    private final View rootView;

    private final TextView dateText;
    private final TextView descriptionText;
    private final ImageView colorImage;
    private final LinearLayout detailsContainer;

    private final View emptyView;

    private final LinearLayout evaluationView;

    public EvaluationCardView(final Context context, final Evaluation evaluation) {

        rootView = View.inflate(context, R.layout.fragment_evaluation_details, null);
        this.evaluation = evaluation;
        dateText = rootView.findViewById(R.id.date);
        descriptionText = rootView.findViewById(R.id.description);
        colorImage = rootView.findViewById(R.id.image);
        detailsContainer = rootView.findViewById(R.id.details);
        emptyView = rootView.findViewById(R.id.empty);
        evaluationView = rootView.findViewById(R.id.evaluation_view);

        // Binding happens only when an evaluation is passed in; with null the inflated layout is
        // returned with its default content.
        if (evaluation != null && dateText.getText().toString().equals("")) {
            bindEvaluation(context);

        }
    }

    public View getRootView() {
        return rootView;
    }

    private void bindEvaluation(final Context context) {
        final String dateText = DateFormatter.formatEvaluationDate(context, evaluation.getDate());
        this.dateText.setText(context.getString(R.string.evaluation_date_label, dateText));
        this.descriptionText.setText(evaluation.getDescription());
        final Evaluation.Color color = evaluation.getColor();
        // Any color other than red, yellow or green, including null, falls through to the white
        // image.
        if (color == Evaluation.Color.RED) {
            colorImage.setImageResource(R.drawable.ic_ampel_score_red);
        } else if (color == Evaluation.Color.YELLOW) {
            colorImage.setImageResource(R.drawable.ic_ampel_score_yellow);
        } else if (color == Evaluation.Color.GREEN) {
            colorImage.setImageResource(R.drawable.ic_ampel_score_green);
        } else {
            colorImage.setImageResource(R.drawable.ic_ampel_score_white);
        }
        // Clearing first keeps rows from piling up if the container already holds children.
        detailsContainer.removeAllViews();
        ArrayList<EvaluationDetails> list = evaluation.getDetails();
        // A null list shows the empty view and returns early, so the tap-all listener on the
        // evaluation area is never installed; an empty list adds no rows and leaves the empty view
        // as the layout sets it.
        if (list == null) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        } else {
            for (EvaluationDetails details : list) {

                View layout = View.inflate(context, R.layout.evaluation_details, null);
                final View divider = layout.findViewById(R.id.divider);
                // A null entry ends the loop: its freshly inflated row is never added, and entries
                // after it are not shown.
                if (details == null) {
                    divider.setVisibility(View.GONE);
                    break;
                }

                final LinearLayout detail = layout.findViewById(R.id.detail);
                TextView nameText = layout.findViewById(R.id.name);

                nameText.setText(details.getName());
                final TextView descriptionText = layout.findViewById(R.id.description);
                descriptionText.setText(details.getDescription());
                // Descriptions start collapsed; both the row tap and the evaluation-area tap can
                // expand them.
                descriptionText.setVisibility(View.GONE);
                final ImageView colorImage = layout.findViewById(R.id.image);
                Evaluation.Color detailColor = details.getColor();
                // Unlike the card image, which swaps drawables, detail icons are tinted: red,
                // yellow and green map to their colors and anything else, including null, maps to
                // grey.
                colorImage.setColorFilter(context.getColor(detailColor == Evaluation.Color.RED ? R.color.red :
                        detailColor == Evaluation.Color.YELLOW ? R.color.yellow :
                        (detailColor == Evaluation.Color.GREEN ? R.color.green : R.color.grey)));
                // Each listener captures its own row's description view, so a tap flips only that
                // one.
                detail.setOnClickListener(v -> {
                    toggleDescription(descriptionText, v);
                });
                detailsContainer.addView(layout);


            }
        }
        if (detailsContainer == null) return;

        // show all descriptions, or hide them all if they are already all shown
        evaluationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // counter holds how many descriptions were already visible before this tap, while
                // hidden ones are opened in the same pass. With three rows and one open, two are
                // opened and counter is 1, so nothing is hidden; with all three open, counter is 3
                // and the second loop hides them all.
                int counter = 0;
                for (int i = 0; i < detailsContainer.getChildCount(); i++) {
                    if (detailsContainer.getChildAt(i).findViewById(R.id.description).getVisibility() == View.GONE) {
                        detailsContainer.getChildAt(i).findViewById(R.id.description).setVisibility(View.VISIBLE);
                    } else if (detailsContainer.getChildAt(i).findViewById(R.id.description).getVisibility() == View.VISIBLE) {
                        counter++;
                    }
                    }
                // With no rows both sides are zero and the hiding loop simply does not run.
                if (counter == detailsContainer.getChildCount())
                    for (int i = 0; i < detailsContainer.getChildCount(); i++)
                        detailsContainer.getChildAt(i).findViewById(R.id.description).setVisibility(View.GONE);
                }
            });
    }


    /**
     * Flips between GONE and VISIBLE; a description that is INVISIBLE is left unchanged.
     */
    private static void toggleDescription(final TextView descriptionText, final View view) {

        if (descriptionText.getVisibility() == View.GONE) {
            descriptionText.setVisibility(View.VISIBLE);
        }
        else if (descriptionText.getVisibility() == View.VISIBLE) {
            descriptionText.setVisibility(View.GONE);
        }
    }
}
