/*
 * Lays out one table row per Evaluation: a date cell, a whole-day color cell and seven detail
 * cells. Binding turns the evaluation's date into a calendar. That calendar picks the weekday
 * label and a weekend or weekday style. Binding then colors the day cell, resets every detail cell
 * to a neutral gradient, and colors the cells named by the evaluation's details. Each bind also
 * installs a click handler that posts a CountHolder with the row position to the app repository,
 * at most once per bind.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;
import com.prirorio.esysta.entity.Evaluation;
import com.prirorio.esysta.entity.EvaluationDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.events.CountHolder;
import app.log.DateFormatter;

public class EvaluationTableAdapter extends RecyclerView.Adapter<EvaluationTableAdapter.EvaluationViewHolder> {
	/**
	 * The array is indexed directly by Calendar.DAY_OF_WEEK (1 for Sunday through 7 for Saturday),
	 * so index 0 is never read and the array needs at least eight entries.
	 */
	private final String[] weekDays;
	private final int blackColor;
	private final int whiteColor;
	private ArrayList<Evaluation> evaluations;

	public EvaluationTableAdapter(Context context, ArrayList<Evaluation> evaluations) {
		this.evaluations = evaluations;
		this.blackColor = context.getColor(R.color.black);
		this.whiteColor = context.getColor(R.color.white);
		weekDays = context.getResources().getStringArray(R.array.week_days);
	}

	/**
	 * Returns a color resource for red, yellow and green, and the gradient drawable for any other
	 * value, including null; setBackgroundResource accepts both kinds.
	 */
	private int colorResource(Evaluation.Color color) {
		if (color == Evaluation.Color.RED)
			return R.color.red;
		else if (color == Evaluation.Color.YELLOW)
			return R.color.yellow;
		else if (color == Evaluation.Color.GREEN)
			return R.color.green;
		else
			return R.drawable.white_to_grey_gradient;
	}

	public Evaluation getEvaluation(int position) {
		return evaluations.get(position);
	}

	@Override
	public void onBindViewHolder(EvaluationViewHolder holder, int position) {
		Evaluation evaluation = evaluations.get(position);
		// The calendar uses the device's default time zone, which decides the weekday of a
		// timestamp near midnight.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(evaluation.getDate());
		// In Calendar, 7 is Saturday and 1 is Sunday, so weekend dates get the primary background
		// with white text and other days grey with black text.
		int dayOfWeek = gc.get(Calendar.DAY_OF_WEEK);

		// format date to match the table design
		if (dayOfWeek == 7 || dayOfWeek == 1) {
			EvaluationViewHolder.getDate(holder).setBackgroundResource(R.color.primary);
			EvaluationViewHolder.getDate(holder).setTextColor(whiteColor);
		} else {
			EvaluationViewHolder.getDate(holder).setBackgroundResource(R.color.grey_400);
			EvaluationViewHolder.getDate(holder).setTextColor(blackColor);
		}
		// For example, a Monday gives weekDays[2], with the formatted date on a second line.
		String dateText = weekDays[dayOfWeek] + "\n" + DateFormatter.format(gc);
		EvaluationViewHolder.getDate(holder).setText(dateText);

		// format date evaluation
		EvaluationViewHolder.getDayEvaluation(holder).setBackgroundResource(colorResource(evaluation.getColor()));

		// format details
		ArrayList<EvaluationDetails> details = evaluation.getDetails();
		// Every detail cell is reset first because holders are recycled; a cell with no matching
		// detail would otherwise keep the color from an earlier row.
		EvaluationViewHolder.getHypoGlycemia(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);
		EvaluationViewHolder.getHyperGlycemia(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);
		EvaluationViewHolder.getFluctuationRange(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);
		EvaluationViewHolder.getMeasurementsPerDay(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);
		EvaluationViewHolder.getPenExchange(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);
		EvaluationViewHolder.getDailyDosage(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);
		EvaluationViewHolder.getTimeFrame(holder).setBackgroundResource(R.drawable.white_to_grey_gradient);

		// Bound before the early return so that rows without details still respond to clicks.
		holder.bindClickListener(position);

		if (details == null)
			return;

		for (EvaluationDetails detail:
				details) {
			if (detail == null)
				continue;
			// The type is a number held as a string. Surrounding spaces are trimmed, and a
			// non-numeric value throws NumberFormatException and ends the bind.
			int type = Integer.parseInt(detail.getType().trim());
			int color = colorResource(detail.getColor());

			// Types 1 to 7 each pick one cell, and any other number is ignored. A later detail
			// with the same type overwrites an earlier one.
			switch (type) {
				case 1:
					EvaluationViewHolder.getHypoGlycemia(holder).setBackgroundResource(color);
					break;
				case 2:
					EvaluationViewHolder.getHyperGlycemia(holder).setBackgroundResource(color);
					break;
				case 3:
					EvaluationViewHolder.getFluctuationRange(holder).setBackgroundResource(color);
					break;
				case 4:
					EvaluationViewHolder.getMeasurementsPerDay(holder).setBackgroundResource(color);
					break;
				case 5:
					EvaluationViewHolder.getPenExchange(holder).setBackgroundResource(color);
					break;
				case 6:
					EvaluationViewHolder.getDailyDosage(holder).setBackgroundResource(color);
					break;
				case 7:
					EvaluationViewHolder.getTimeFrame(holder).setBackgroundResource(color);
					break;
			}
		}

	}

	@Override
	public EvaluationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.evaluation_table_list_item, parent, false);

		return new EvaluationViewHolder(v);
	}

	public void setEvaluations(ArrayList<Evaluation> evaluations) {
		// Only the reference is replaced and no notify call is made here, so the rows change when
		// the caller notifies or the rows rebind.
		this.evaluations = evaluations;
	}

	@Override
	public int getItemCount() {
		return evaluations.size();
	}

	public static class EvaluationViewHolder extends RecyclerView.ViewHolder {
		private final TextView date;
		private final TextView dayEvaluation;

		private final TextView hypoGlycemia;
		private final TextView hyperGlycemia;
		private final TextView fluctuationRange;
		private final TextView measurementsPerDay;
		private final TextView penExchange;
		private final TextView dailyDosage;
		private final TextView timeFrame;

		/**
		 * bindClickListener resets this to false, so a click counts again after each rebind.
		 */
		private boolean clicked = false;

		public EvaluationViewHolder(View itemView) {
			super(itemView);
			// Replaces the layout params set at inflation so the row fills its parent in both
			// directions.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																ViewGroup.LayoutParams.MATCH_PARENT));
			date = (TextView) itemView.findViewById(R.id.evaluation_date);
			dayEvaluation = (TextView) itemView.findViewById(R.id.day_evaluation);
			hypoGlycemia = (TextView) itemView.findViewById(R.id.hypo_glycemia);
			hyperGlycemia = (TextView) itemView.findViewById(R.id.hyper_glycemia);
			fluctuationRange = (TextView) itemView.findViewById(R.id.fluctuation_range);
			measurementsPerDay = (TextView) itemView.findViewById(R.id.measurements_per_day);
			penExchange = (TextView) itemView.findViewById(R.id.pen_exchange);
			dailyDosage = (TextView) itemView.findViewById(R.id.daily_dosage);
			timeFrame = (TextView) itemView.findViewById(R.id.time_frame);
		}

		static TextView getDailyDosage(EvaluationViewHolder ths) {
			return ths.dailyDosage;
		}

		static TextView getDate(EvaluationViewHolder ths) {
			return ths.date;
		}

		static TextView getDayEvaluation(EvaluationViewHolder ths) {
			return ths.dayEvaluation;
		}

		static TextView getFluctuationRange(EvaluationViewHolder ths) {
			return ths.fluctuationRange;
		}

		static TextView getHyperGlycemia(EvaluationViewHolder ths) {
			return ths.hyperGlycemia;
		}

		static TextView getHypoGlycemia(EvaluationViewHolder ths) {
			return ths.hypoGlycemia;
		}

		static TextView getMeasurementsPerDay(EvaluationViewHolder ths) {
			return ths.measurementsPerDay;
		}

		static TextView getPenExchange(EvaluationViewHolder ths) {
			return ths.penExchange;
		}

		static TextView getTimeFrame(EvaluationViewHolder ths) {
			return ths.timeFrame;
		}

		/**
		 * clicked is cleared on each bind, so a holder posts at most one CountHolder per bound
		 * row.
		 */
		private void onItemClicked(int position, View v) {
			// only the first click posts the event
			if (!clicked) {
				clicked = true;
				Application.getInstance().getRepository().post(new CountHolder(position));
			}
		}

		public void bindClickListener(int position) {
			clicked = false;
			// The position is captured at bind time, not read at click time.
			itemView.setOnClickListener(v -> onItemClicked(position, v));
		}
	}
}
