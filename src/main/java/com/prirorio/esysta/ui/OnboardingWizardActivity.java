/*
 * Runs a setup wizard in a ViewPager whose page count and page order depend on two voucher feature
 * times from AppPreferences and on whether the content provider holds doctors and non-deleted
 * devices. onCreate first counts the needed pages. The adapter then asks resolvePageTag for each
 * position's tag, and each attached fragment registers its index, tag and instance in
 * pageFragments so the page change listener can fill in the selected page's views. Next walks
 * forward and becomes Done on the last page. Done or Skip marks the wizard done and finishes it,
 * and onPause then opens the Dashboard and requests the sync refreshes.
 */
package com.prirorio.esysta.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.prirorio.esysta.R;
import com.prirorio.esysta.data.EsystaContract;
import com.prirorio.esysta.entity.Device;
import com.prirorio.esysta.ui.widget.PageIndicator;

import app.sync.SyncRequests;
import app.log.AppPreferences;
import app.log.DeviceSupport;

/**
 * The Activity class which provides an Onboarding Wizard.
 */
public class OnboardingWizardActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager pager;
    private TextView doctorDescription;
    private LinearLayout doctorSearchLayout;
    private Button skipButton;
    private Button nextButton;
    private TextView devicesDescription;
    private RecyclerView devicesList;
    /**
     * Starts at 1 for page 0, which resolvePageTag maps to no tag; computePageCount adds one per
     * needed setup page, so the count ranges from 1 to 4.
     */
    private int pageCount = 1;
    /**
     * Set by computePageCount; resolvePageTag reads them to skip the doctor or device page when
     * that data is already stored.
     */
    private Boolean hasDoctors = false, hasDevices = false;
    /**
     * Keyed by page index and holding the page tag and the fragment; filled by onAttachFragment
     * and read by the page change listener.
     */
    private SparseArray<Pair<String, OnboardingWizardFragment>> pageFragments;

    /**
     * Query the database for doctors.
     */
    private Boolean queryHasDoctors() {
        // Counts distinct doctor_id values, so only zero versus nonzero matters; the cursor is
        // closed before returning.
        Cursor doctorsCursor = getContentResolver().query(EsystaContract.DoctorsContract.CONTENT_URI,
                new String[]{"DISTINCT doctor_id"},
                null,
                null,
                null);
        int docCount = doctorsCursor.getCount();
        doctorsCursor.close();
        return docCount > 0;
    }

    /**
     * Query the database if at least one Device is present.
     */
    private Boolean queryHasDevices() {
        // The selection leaves out rows whose rest_method equals the DELETE name, so devices
        // marked for deletion are not counted.
        Cursor devicesCursor = getContentResolver().query(EsystaContract.DevicesContract.CONTENT_URI,
                new String[]{},
                "rest_method != ?",
                new String[]{Device.RestMethod.DELETE.name()},
                null);
        int deviceCount = devicesCursor.getCount();
        devicesCursor.close();
        return deviceCount > 0;
    }

    /**
     * Set the page count conditionally depending on saved settings and stored doctors and devices
     */
    private void computePageCount() {
        // Adds the voucher page when either voucher feature time is not in the future. Each call
        // adds to the field, so this must run once per instance; with one voucher time in the
        // past, no doctors and no devices, pageCount goes 1, 2, 3, 4.
        if (!DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this)) || !DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(this))) {
            this.pageCount++;
        }
        if (!queryHasDoctors()) {
            this.pageCount++;
        } else {
            hasDoctors = true;
        }
        if (!queryHasDevices()) {
            this.pageCount++;
        } else {
            hasDevices = true;
        }
    }

    /**
     * Resolve a specific page tag corresponding to the fragment to show
     *
     * @param item the page index to resolve
     * @return the tag of the page at the given index
     */
    private String resolvePageTag(int item) {
        // Position 0, and any position no case resolves, keeps this initial value, which matches
        // no tag in the page change listener.
        String page = "";
        switch (item) {
            // Cases 1 and 2 fall through when no branch breaks. With both voucher times in the
            // future, doctors present and no devices, pageCount is 2; position 1 sets
            // devices_fragment, then falls into cases 2 and 3, which set it again and break.
            case 1:
                if (!DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this)) || !DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(this))) {
                    page = "voucher_fragment";
                    break;
                } else if (!hasDoctors) {
                    page = "doctor_fragment";
                    break;
                } else if (!hasDevices) {
                    page = "devices_fragment";
                }
            // With a voucher time in the past, no doctors and no devices, pageCount is 4, and
            // positions 1, 2 and 3 resolve to voucher_fragment, doctor_fragment and
            // devices_fragment.
            case 2:
                if ((!DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(this)) || !DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(this))) && !hasDoctors) {
                    page = "doctor_fragment";
                    break;
                } else if (!hasDevices) {
                    page = "devices_fragment";
                }
            case 3:
                if (!hasDevices)
                    page ="devices_fragment";
                break;
        }
        return page;
    }

    /**
     * Set Flag and close Onboarding Wizard View
     */
    private void finishWizard() {
        AppPreferences.markOnboardingWizardDone(this);
        this.setResult(Activity.RESULT_OK);
        // When only page 0 exists, the Dashboard is launched here right after finish() is
        // requested.
        int pageCount = this.pageCount;
        finish();
        if (pageCount == 1) {
            launchDashboard();
        }
    }

    /**
     * Launch the Dashboard Activity and request a refresh of the synced data.
     */
    private void launchDashboard() {
        Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the Dashboard the root of a fresh task, so back
        // does not return to the wizard.
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(dashboardIntent);

        //remember when the refresh was triggered
        AppPreferences.setRefreshTriggered(this, System.currentTimeMillis());
        //request refreshes of the synced data
        SyncRequests.requestAppSettings(this);
        // The refresh time is recorded before these requests are queued, and performSync is called
        // only after all of them.
        SyncRequests.requestRefresh(this);
        SyncRequests.requestCurrentEvaluation(this);
        SyncRequests.requestDaysEvaluation(this);
        SyncRequests.requestProfile(this);
        SyncRequests.requestEmpowermentScore(this);
        SyncRequests.requestHba1c(this, System.currentTimeMillis());
        SyncRequests.syncConnectedDevices(this);
        SyncRequests.performSync(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof OnboardingWizardFragment) {
            // Register the fragment into the map
            OnboardingWizardFragment onboardingWizardFragment = (OnboardingWizardFragment) fragment;
            // Fragments restored by the FragmentManager can attach during super.onCreate, before
            // onCreate allocates the map, so it is created here if needed.
            if (pageFragments == null) {
                pageFragments = new SparseArray<>();
            }
            pageFragments.put(onboardingWizardFragment.getPage(), new Pair<>(onboardingWizardFragment.getPageFragment(), onboardingWizardFragment));
        }
    }

    @Override
    public void onBackPressed() {
        // On page 0 nothing happens because super.onBackPressed is not called, so back never
        // leaves the wizard.
        if (pager.getCurrentItem() > 0) {
            // If the user is not on the first page, the back button will bring the previous one
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                int next = pager.getCurrentItem();
                // On the last index the case falls through to the skip case, so Done finishes the
                // wizard like Skip; with pageCount 3, Next on page 1 moves to page 2, and Next on
                // page 2 finishes.
                if (next < pageCount - 1) {
                    // If the user is not on the last page, the next button will bring the next one
                    pager.setCurrentItem(next + 1, true);
                    break;
                }
            case R.id.btn_skip:
                finishWizard();
                break;
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // draw behind a translucent status bar
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);

        // Calculate page count
        computePageCount();

        // finishWizard only requests finishing, so the setup below still runs for this instance.
        if (pageCount == 1) {
            //there is no configuration needed, just launch the Dashboard
            finishWizard();
        }

        // Prepare pageFragments map for later registering.
        if (pageFragments == null) {
            // The page count serves as the initial capacity; a map that onAttachFragment already
            // created is kept.
            pageFragments = new SparseArray<>(pageCount);
        }

        setContentView(R.layout.activity_onboarding_wizard);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        // Set the pager with an adapter
        pager = findViewById(R.id.pager);
        pager.setAdapter(new WizardPagerAdapter(getSupportFragmentManager()));
        // Keeps every page's fragment alive, so each stays attached and its pageFragments entry
        // keeps a view for the listener below.
        pager.setOffscreenPageLimit(pageCount - 1);

        // Bind the page indicator view to the view pager
        PageIndicator pageIndicator = findViewById(R.id.page_indicator);
        pageIndicator.setPager(pager);

        // Bind button listeners
        skipButton = findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(this);
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        // Register the m_backgroundChangerListener to recognize when page changes.
        ViewPager.SimpleOnPageChangeListener m_backgroundChangerListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position < pageCount - 1) {
                    //display the skip button
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.btn_next);
                } else {
                    //hide the skip button on last page
                    skipButton.setVisibility(View.GONE);
                    nextButton.setText(R.string.btn_done);
                }

                // Relies on the fragment for this position having registered through
                // onAttachFragment and having a view.
                Fragment uiFragment = pageFragments.get(position).second;
                String tag = pageFragments.get(position).first;
                //look up the views of the selected page's fragment
                switch (tag) {
                    case "doctor_fragment":
                        doctorDescription = uiFragment.getView().findViewById(R.id.wizard_doctor_description_textview);
                        doctorSearchLayout = uiFragment.getView().findViewById(R.id.wizard_doctor_search_layout);
                        // The doctor search is shown only when the assistant voucher time is in
                        // the future; otherwise the voucher text is shown with clickable links and
                        // the search is hidden.
                        if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesAssistant(OnboardingWizardActivity.this))) {
                            doctorDescription.setText(Html.fromHtml(getString(R.string.search_doctors_hint), Html.FROM_HTML_MODE_LEGACY));
                            doctorSearchLayout.setVisibility(View.VISIBLE);
                        } else {
                            doctorDescription.setText(Html.fromHtml(getString(R.string.onboarding_wizard_doctor_voucher_text), Html.FROM_HTML_MODE_LEGACY));
                            doctorDescription.setMovementMethod(LinkMovementMethod.getInstance());
                            doctorSearchLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "devices_fragment":
                        devicesDescription = uiFragment.getView().findViewById(R.id.devices_description_textview);
                        devicesDescription.setMovementMethod(LinkMovementMethod.getInstance());
                        devicesList = uiFragment.getView().findViewById(R.id.recycler_view);
                        // The device list likewise depends on the connect voucher time; links in
                        // the description stay clickable in both cases.
                        if (DeviceSupport.isFutureTime(AppPreferences.getVoucherFeaturesConnect(OnboardingWizardActivity.this))) {
                            devicesDescription.setText(Html.fromHtml(getString(R.string.onboarding_wizard_devices_text), Html.FROM_HTML_MODE_LEGACY));
                            devicesList.setVisibility(View.VISIBLE);
                        } else {
                            devicesDescription.setText(Html.fromHtml(getString(R.string.onboarding_wizard_devices_voucher_text), Html.FROM_HTML_MODE_LEGACY));
                            devicesList.setVisibility(View.GONE);
                        }
                        break;

                }
            }
        };
        pager.addOnPageChangeListener(m_backgroundChangerListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Covers each finish path, whether Done, Skip or a page count of 1, so the Dashboard and
        // the sync requests follow the closing animation.
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
            launchDashboard();
        }
    }

    /**
     * Adapter for the onboarding wizard.
     */
    private class WizardPagerAdapter extends FragmentStatePagerAdapter {
        WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the field at call time, so the adapter sees the count computePageCount
            // produced.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets its index and its tag from resolvePageTag, and getPage and
            // getPageFragment return that pair in onAttachFragment.
            return OnboardingWizardFragment.newInstance(position, resolvePageTag(position));
        }
    }


}
