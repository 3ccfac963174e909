/*
 * Shows a static help page about data transfer. onCreate sets the toolbar title through the host
 * activity, which must be TalriNiaHelpActivity, and onCreateView inflates the layout unchanged.
 * The other lifecycle overrides only call super.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.R;


public class TalriNiaHelpTransferFragment extends Fragment {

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
		// Assumes the host is TalriNiaHelpActivity; any other host fails this cast.
		TalriNiaHelpActivity activity = (TalriNiaHelpActivity) getActivity();
		activity.getToolbar().setTitle(R.string.title_talrinia_help);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;
		// No views are looked up or wired, so everything on this page comes from the layout
		// resource.
		rootView = inflater.inflate(R.layout.fragment_talrinia_help_transfer, container, false);

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
