/*
 * Eight tappable rows are each bound to one LED colour and blink-mode pair. A tap goes through the
 * static onColorSelected to showColorDialog. That method asks getColorResourceIds for three
 * resource ids and packs them into the arguments of a TalriNiaHelpDialog. onCreate sets the
 * toolbar title, so the fragment must be hosted by TalriNiaHelpActivity.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.R;

import app.dialog.TalriNiaHelpDialog;
import app.log.DialogHelper;

/**
 * Lists the LED states of the device. Tapping one opens TalriNiaHelpDialog with that state's
 * picture and explanation.
 */
public class TalriNiaHelpColorFragment extends Fragment {

	/**
	 * Only GREEN tells all three modes apart. RED splits SOLID from any other mode, and the
	 * remaining colours ignore the mode.
	 */
	private enum BlinkMode {
		SOLID,
		RAPID_FLASHING,
		SLOW_FLASHING
	}

	private enum LedColor {
		GREEN,
		BLUE,
		PURPLE,
		ORANGE,
		RED
	}

	/**
	 * get the image, description and error code description from resource files
	 * @param color color
	 * @param blinkMode blink mode
	 * @return array of size 3 containing in this order: image id, color description id, error code id
	 */
	private int[] getColorResourceIds(LedColor color, BlinkMode blinkMode) {

		// A new int array starts at all zeros, so any slot a branch does not set stays 0. Every
		// non-null colour and mode pair reaches a branch that fills all three slots. A null colour
		// throws NullPointerException at the switch.
		int[] result = new int[3];
		switch (color) {
			case GREEN:
				// Rapid and slow flashing share one flashing image and differ only in the two
				// texts.
				switch (blinkMode) {
					case SOLID:
						result[0] = R.drawable.sanofi_talrinia_green_front;
						result[1] = R.string.talrinia_help_color_green_solid;
						result[2] = R.string.talrinia_help_color_dialog_green_solid;
						break;
					case RAPID_FLASHING:
						result[0] = R.drawable.sanofi_talrinia_green_flashing_front;
						result[1] = R.string.talrinia_help_color_green_flashing_rapid;
						result[2] = R.string.talrinia_help_color_dialog_green_flashing_rapid;
						break;
					case SLOW_FLASHING:
						result[0] = R.drawable.sanofi_talrinia_green_flashing_front;
						result[1] = R.string.talrinia_help_color_green_flashing_slow;
						result[2] = R.string.talrinia_help_color_dialog_green_flashing_slow;
						break;
				}
				break;
			case RED:
				// Any non-SOLID mode lands in the flashing branch. For example, RED with
				// SLOW_FLASHING gives the red flashing image, text and dialog text.
				if (blinkMode==BlinkMode.SOLID) {
					result[0] = R.drawable.sanofi_talrinia_red_front;
					result[1] = R.string.talrinia_help_color_red_solid;
					result[2] = R.string.talrinia_help_color_dialog_red_solid;
				} else {
					result[0] = R.drawable.sanofi_talrinia_red_flashing_front;
					result[1] = R.string.talrinia_help_color_red_flashing;
					result[2] = R.string.talrinia_help_color_dialog_red_flashing;
				}
				break;
			// Blue, purple and orange have only one resource set each, whatever blinkMode is
			// passed.
			case BLUE:
				result[0] = R.drawable.sanofi_talrinia_blue_front;
				result[1] = R.string.talrinia_help_color_blue_solid;
				result[2] = R.string.talrinia_help_color_dialog_blue_solid;
				break;
			case PURPLE:
				result[0] = R.drawable.sanofi_talrinia_purple_front;
				result[1] = R.string.talrinia_help_color_purple_solid;
				result[2] = R.string.talrinia_help_color_dialog_purple_solid;
				break;
			case ORANGE:
				result[0] = R.drawable.sanofi_talrinia_orange_front;
				result[1] = R.string.talrinia_help_color_orange_solid;
				result[2] = R.string.talrinia_help_color_dialog_orange_solid;
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * create an explanation dialog for a color clicked
	 * @param color the color which was clicked
	 * @param blinkMode the blink mode which belongs to the clicked color
	 */
	private void showColorDialog(LedColor color, BlinkMode blinkMode) {

		// Example: GREEN with RAPID_FLASHING gives the green flashing image in index 0 under
		// "drawable_id", the rapid text in index 1 under "serialnumber_id", and the rapid dialog
		// text in index 2 under "error_code_id".
		int[] resource_ids = getColorResourceIds(color, blinkMode);
		TalriNiaHelpDialog dialog = new TalriNiaHelpDialog();
		Bundle arguments = new Bundle();
		arguments.putInt("drawable_id", resource_ids[0]);
		arguments.putInt("serialnumber_id", resource_ids[1]);
		arguments.putInt("error_code_id", resource_ids[2]);
		dialog.setArguments(arguments);
		// The dialog goes through the fragment manager returned by getFragmentManager, tagged with
		// TalriNiaHelpDialog.TAG.
		DialogHelper.showDialog(getFragmentManager(), dialog, TalriNiaHelpDialog.TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title setup assumes the host is TalriNiaHelpActivity. Any other host fails this
		// cast with ClassCastException.
		TalriNiaHelpActivity activity = (TalriNiaHelpActivity) getActivity();
		activity.getToolbar().setTitle(R.string.title_talrinia_help);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;
		// Each findViewById result is cast to LinearLayout and given a listener straight away, so
		// every one of these eight ids must exist in this layout as a LinearLayout.
		rootView = inflater.inflate(R.layout.fragment_talrinia_help_color, container, false);

		LinearLayout solidGreen = (LinearLayout)rootView.findViewById(R.id.solid_green);
		LinearLayout rapidFlashingGreen = (LinearLayout)rootView.findViewById(R.id.rapid_flashing_green);
		LinearLayout slowlyFlashingGreen = (LinearLayout)rootView.findViewById(R.id.slowly_flashing_green);
		LinearLayout solidBlue = (LinearLayout)rootView.findViewById(R.id.solid_blue);
		LinearLayout solidPurple = (LinearLayout)rootView.findViewById(R.id.solid_purple);
		LinearLayout solidOrange = (LinearLayout)rootView.findViewById(R.id.solid_orange);
		LinearLayout solidRed = (LinearLayout)rootView.findViewById(R.id.solid_red);
		LinearLayout flashingRed = (LinearLayout)rootView.findViewById(R.id.flashing_red);

		solidGreen.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passing TalriNiaHelpColorFragment.this hands the enclosing fragment to
						// the static helper, which then calls the private showColorDialog on it.
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.GREEN, BlinkMode.SOLID);
					}
				}
		);

		rapidFlashingGreen.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.GREEN, BlinkMode.RAPID_FLASHING);
					}
				}
		);

		slowlyFlashingGreen.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.GREEN, BlinkMode.SLOW_FLASHING);
					}
				}
		);

		solidBlue.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.BLUE, BlinkMode.SOLID);
					}
				}
		);

		solidPurple.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.PURPLE, BlinkMode.SOLID);
					}
				}
		);

		solidOrange.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.ORANGE, BlinkMode.SOLID);
					}
				}
		);

		solidRed.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.RED, BlinkMode.SOLID);
					}
				}
		);

		// The flashing red row passes SLOW_FLASHING. Any non-solid mode would pick the same red
		// flashing resources.
		flashingRed.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onColorSelected(TalriNiaHelpColorFragment.this, LedColor.RED, BlinkMode.SLOW_FLASHING);
					}
				}
		);


		return rootView;
	}

	/**
	 * helper method to allow access for anonymous inner classes
	 * @param fragment the fragment which shows the dialog
	 * @param color the color which was clicked
	 * @param blinkMode the blink mode which belongs to the clicked color
	 */
	static void onColorSelected(TalriNiaHelpColorFragment fragment, LedColor color, BlinkMode blinkMode) {
		fragment.showColorDialog(color, blinkMode);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
