package com.prirorio.esysta.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirorio.esysta.R;

import support.fragment.d_2;

/**
 * Static help page on data transfer. It inflates a fixed layout and sets the shared help title,
 * keeping no listeners or state.
 */
public class TalriNiaHelpTransferFragment extends d_2 {

	@Override
	public void D0() {
		super.D0();
	}

	@Override
	public void H0() {
		super.H0();
	}

	@Override
	public void k0(Context activity) {
		super.k0(activity);
	}

	@Override
	public void n0(Bundle savedInstanceState) {
		super.n0(savedInstanceState);
		// Assumes the host is TalriNiaHelpActivity; any other host fails this cast.
		TalriNiaHelpActivity activity = (TalriNiaHelpActivity) q();
		activity.getToolbar().setTitle(R.string.title_talrinia_help);
	}

	@Override
	public View r0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView;
		rootView = inflater.inflate(R.layout.fragment_talrinia_help_transfer, container, false);

		return rootView;
	}

	@Override
	public void v0() {
		super.v0();
	}

}
