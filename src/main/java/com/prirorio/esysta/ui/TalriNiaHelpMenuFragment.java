/*
 * Inflates the help menu and gives each of its five entries a click listener. The connection,
 * colours and transfer entries replace the fragment in help_container and add the change to the
 * back stack, so Back returns to this menu. The instructions entry starts
 * TalriNiaInstructionsActivity, and the instructions-of-use entry opens a URL kept in a string
 * resource. onCreate casts the host to TalriNiaHelpActivity to set the title.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirorio.esysta.R;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Help menu. Three entries swap a new help fragment into help_container. The other two open
 * TalriNiaInstructionsActivity or the instructions-of-use web page.
 */
public class TalriNiaHelpMenuFragment extends Fragment {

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
		// The cast requires TalriNiaHelpActivity as the host; any other activity throws
		// ClassCastException here.
		TalriNiaHelpActivity activity = (TalriNiaHelpActivity) getActivity();
		// Uses the menu title, while the detail pages set title_talrinia_help.
		activity.getToolbar().setTitle(R.string.title_talrinia_help_menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;
		rootView = inflater.inflate(R.layout.fragment_talrinia_help, container, false);

		FrameLayout talrinia_help_connection = (FrameLayout)rootView.findViewById(R.id.talrinia_help_connection);
		FrameLayout talrinia_help_colors = (FrameLayout)rootView.findViewById(R.id.talrinia_help_colors);
		FrameLayout talrinia_help_transfer = (FrameLayout)rootView.findViewById(R.id.talrinia_help_transfer);
		FrameLayout talrinia_help_instructions = (FrameLayout)rootView.findViewById(R.id.talrinia_help_instructions);
		FrameLayout talrinia_help_instructions_of_use = (FrameLayout)rootView.findViewById(R.id.talrinia_help_instructions_of_use);

		talrinia_help_connection.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each tap builds a new detail fragment. addToBackStack(null) records the
						// replace, so pressing Back reverses it and shows this menu again.
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.help_container, new TalriNiaHelpConnectionFragment());
						transaction.addToBackStack(null).commit();
					}
				}
		);

		talrinia_help_colors.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.help_container, new TalriNiaHelpColorFragment());
						transaction.addToBackStack(null).commit();
					}
				}
		);

		talrinia_help_transfer.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.help_container, new TalriNiaHelpTransferFragment());
						transaction.addToBackStack(null).commit();
					}
				}
		);

		talrinia_help_instructions.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the instructions as a separate activity instead of swapping it
						// into help_container, so Back from there returns to the activity hosting
						// this menu.
						Intent intent = new Intent(getContext(), TalriNiaInstructionsActivity.class);
						startActivity(intent);
					}
				}
		);

		talrinia_help_instructions_of_use.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// ACTION_VIEW with the parsed URI lets the system choose the handling app.
						// If no installed app can handle it, startActivity throws
						// ActivityNotFoundException.
						Uri uri = Uri.parse(getString(R.string.talrinia_help_ifu_url));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}
		);

		TextView talrinia_help_instructions_of_use_textview = (TextView)rootView.findViewById(R.id.talrinia_help_instructions_of_use_textview);
		// The underline makes the instructions-of-use entry look like a link. setPaintFlags
		// replaces the whole flag set with just this flag.
		talrinia_help_instructions_of_use_textview.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
