/*
 * Renders one page of usage instructions from a zero-based page index. newInstance stores the
 * index in the arguments, onAttach copies it into pageIndex, and onCreateView fills a shared
 * layout of four step frames plus two hint frames under step two. Each page fills the steps it
 * uses and sets the unused frames to GONE. Indices 0 to 3 are handled, and page 3 hides all four
 * step frames.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.R;


public class TalriNiaInstructionsPageFragment extends Fragment {

	/**
	 * Zero-based page to render, read from the "page" argument in onAttach. It stays 0 on a fresh
	 * instance without arguments.
	 */
	private int pageIndex;

	/**
	 * The index goes into the arguments under "page", the key onAttach reads, so it survives the
	 * framework recreating the fragment.
	 */
	public static TalriNiaInstructionsPageFragment newInstance(int page) {

		TalriNiaInstructionsPageFragment fragment = new TalriNiaInstructionsPageFragment();
		Bundle args = new Bundle();
		args.putInt("page", page);
		fragment.setArguments(args);
		return fragment;
	}

	int getPageIndex() {
		return pageIndex;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// onAttach runs before onCreateView, so the switch below sees the stored index.
		Bundle args = getArguments();
		if (args != null) {
			pageIndex = args.getInt("page");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Every page inflates the same layout and then hides parts of it. All the casts must match
		// the view types in the layout.
		View rootView = inflater.inflate(R.layout.fragment_talrinia_instructions_page, container, false);
		TextView stepOneText = (TextView)rootView.findViewById(R.id.talrinia_instructions_text_one);
		ImageView stepOneImage = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_one);
		TextView stepTwoText = (TextView)rootView.findViewById(R.id.talrinia_instructions_text_two);
		ImageView stepTwoImage = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_two);
		TextView stepThreeText = (TextView)rootView.findViewById(R.id.talrinia_instructions_text_three);
		ImageView stepThreeImage = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_three);
		TextView stepFourText = (TextView)rootView.findViewById(R.id.talrinia_instructions_text_four);
		ImageView stepFourImage = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_four);
		TextView stepTwoTextHintOne = (TextView)rootView.findViewById(R.id.talrinia_instructions_text_two_hint_one);
		TextView stepTwoTextHintTwo = (TextView)rootView.findViewById(R.id.talrinia_instructions_text_two_hint_two);
		ImageView stepTwoImageHintOne = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_two_hint_one);
		ImageView stepTwoImageHintTwo = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_two_hint_two);
		ImageView stepTwoImageHintThree = (ImageView)rootView.findViewById(R.id.talrinia_instructions_imageview_two_hint_three);
		LinearLayout stepTwoFrameHintOne = (LinearLayout)rootView.findViewById(R.id.talrinia_instructions_frame_two_hint_one);
		LinearLayout stepTwoFrameHintTwo = (LinearLayout)rootView.findViewById(R.id.talrinia_instructions_frame_two_hint_two);
		FrameLayout stepOneFrame = (FrameLayout)rootView.findViewById(R.id.talrinia_instructions_frame_one);
		LinearLayout stepTwoFrame = (LinearLayout)rootView.findViewById(R.id.talrinia_instructions_frame_two);
		FrameLayout stepThreeFrame = (FrameLayout)rootView.findViewById(R.id.talrinia_instructions_frame_three);
		FrameLayout stepFourFrame = (FrameLayout)rootView.findViewById(R.id.talrinia_instructions_frame_four);

		// Step and hint frames start out as the layout defines them. Each case only sets content
		// for the steps it shows and hides the others, so any frame a case does not touch keeps
		// its layout state.
		switch (pageIndex) {
			case 0:
				stepOneText.setText(R.string.talrinia_instructions_page_one_step_one);
				stepOneImage.setImageResource(R.drawable.sanofi_talrinia_grab);
				stepTwoText.setText(R.string.talrinia_instructions_page_one_step_two);
				stepTwoImage.setImageResource(R.drawable.sanofi_talrinia_mount);
				stepThreeText.setText(R.string.talrinia_instructions_page_one_step_three);
				stepThreeImage.setImageResource(R.drawable.sanofi_talrinia_mounted);
				// GONE removes a frame from the layout pass, so the hidden hints and step four
				// leave no blank space below the three steps shown.
				stepTwoFrameHintOne.setVisibility(View.GONE);
				stepTwoFrameHintTwo.setVisibility(View.GONE);
				stepFourFrame.setVisibility(View.GONE);
				break;
			case 1:
				stepOneText.setText(R.string.talrinia_instructions_page_two_step_one);
				stepOneImage.setImageResource(R.drawable.sanofi_talrinia_push_purple);
				stepTwoText.setText(R.string.talrinia_instructions_page_two_step_two);
				stepTwoImage.setImageResource(R.drawable.sanofi_talrinia_release_green);
				stepTwoFrameHintOne.setVisibility(View.GONE);
				stepTwoFrameHintTwo.setVisibility(View.GONE);
				// Page 1 has only two steps, so step three is hidden along with step four and both
				// hints.
				stepThreeFrame.setVisibility(View.GONE);
				stepFourFrame.setVisibility(View.GONE);
				break;
			case 2:
				stepOneText.setText(R.string.talrinia_instructions_page_three_step_one);
				stepOneImage.setImageResource(R.drawable.sanofi_talrinia_activate);
				stepTwoText.setText(R.string.talrinia_instructions_page_three_step_two);
				stepTwoImage.setImageResource(R.drawable.sanofi_talrinia_injection);
				// Page 2 is the only page that fills the step-two hints: two hint texts and three
				// hint images. Step four is its only hidden frame.
				stepTwoTextHintOne.setText(R.string.talrinia_instructions_page_three_step_two_hint_one);
				stepTwoImageHintOne.setImageResource(R.drawable.sanofi_talrinia_inject_push);
				stepTwoImageHintTwo.setImageResource(R.drawable.sanofi_talrinia_inject_dont_push);
				stepTwoTextHintTwo.setText(R.string.talrinia_instructions_page_three_step_two_hint_two);
				stepTwoImageHintThree.setImageResource(R.drawable.sanofi_talrinia_injection_dont);
				stepThreeText.setText(R.string.talrinia_instructions_page_three_step_three);
				stepThreeImage.setImageResource(R.drawable.sanofi_talrinia_injection_finshed);
				stepFourFrame.setVisibility(View.GONE);
				break;
			case 3:
				// Page 3 fills nothing and hides all four step frames, leaving only whatever the
				// layout holds outside them.
				stepOneFrame.setVisibility(View.GONE);
				stepTwoFrame.setVisibility(View.GONE);
				stepThreeFrame.setVisibility(View.GONE);
				stepFourFrame.setVisibility(View.GONE);
				break;
			// Any other index changes nothing, so every frame shows its layout defaults.
			default:
				break;
		}

		return rootView;
	}
}
