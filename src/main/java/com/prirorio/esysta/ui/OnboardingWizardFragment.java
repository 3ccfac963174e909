/*
 * Shows one page of the onboarding wizard. Page 0 inflates a welcome layout, and every other page
 * inflates a shared wizard layout and places a content fragment in it, chosen by the page_fragment
 * string. newInstance stores both values as arguments, and onAttach copies them into fields before
 * the view is built.
 */
package com.prirorio.esysta.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prirorio.esysta.R;

import app.onboarding.DevicesWizardFragment;
import app.onboarding.DoctorWizardFragment;
import app.onboarding.VoucherFragment;

public class OnboardingWizardFragment extends Fragment {

    private int page;

    private String pageFragment;

    /**
     * pageFragment is expected to be "devices_fragment", "voucher_fragment" or "doctor_fragment".
     * Any other key leaves the wizard container empty.
     */
    public static OnboardingWizardFragment newInstance(final int page, final String pageFragment) {
        final OnboardingWizardFragment fragment = new OnboardingWizardFragment();
        final Bundle args = new Bundle();

        args.putInt("page", page);
        args.putString("page_fragment", pageFragment);

        fragment.setArguments(args);
        return fragment;
    }

    String getPageFragment() {
        return pageFragment;
    }

    int getPage() {
        return page;
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
        final Bundle args = getArguments();
        if (args != null) {
            // Arguments are read back when the page is attached, so page and pageFragment are set
            // before onCreateView runs.
            page = args.getInt("page");
            pageFragment = args.getString("page_fragment");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        int fragmentResId = 0;
        if (page == 0) {
            fragmentResId = R.layout.fragment_onboarding_wizard_welcome;
        } else {
            final androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
            Fragment fragment = null;
            // Embeds the page's content fragment into the wizard layout
            if (fragmentManager.findFragmentById(R.id.onboarding_wizard_fragment) == null) switch (pageFragment) {
                case "devices_fragment":
                    fragment = new DevicesWizardFragment();
                    fragmentManager.beginTransaction().add(R.id.onboarding_wizard_fragment, fragment).commit();
                    break;
                case "voucher_fragment":
                    fragment = new VoucherFragment();
                    fragmentManager.beginTransaction().add(R.id.onboarding_wizard_fragment, fragment).commit();
                    break;
                case "doctor_fragment":
                    fragment = new DoctorWizardFragment();
                    fragmentManager.beginTransaction().add(R.id.onboarding_wizard_fragment, fragment).commit();
                    break;
            }
            fragmentResId = R.layout.fragment_onboarding_wizard;
        }

        return inflater.inflate(fragmentResId, container, false);
    }
}
