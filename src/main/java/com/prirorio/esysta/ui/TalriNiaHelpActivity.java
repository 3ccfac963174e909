/*
 * Shows the help menu fragment in help_container and keeps that same fragment across recreation
 * through saved state. Back first pops the fragment back stack and resets the toolbar title. With
 * an empty stack it leaves the screen: to MyDevicesActivity when opened from the stepper and not
 * from the wizard, otherwise by finishing.
 */
package com.prirorio.esysta.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.prirorio.esysta.R;

import androidx.fragment.app.Fragment;

public class TalriNiaHelpActivity extends NavigationActivity {

    /**
     * Fragment saved and restored under "current_fragment"; it starts as a new menu fragment.
     */
    private Fragment helpFragment;
    private boolean fromStepper;
    private boolean fromWizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talrinia_help);

        // Both flags stay false when their extras are absent.
        if (getIntent().hasExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY_STEPPER")) {
            fromStepper = getIntent().getBooleanExtra("com.prirorio.esysta.extra.PARENT_ACTIVITY_STEPPER", false);
        }
        if (getIntent().hasExtra("extra_parent_activity_wizard")) {
            fromWizard = getIntent().getBooleanExtra("extra_parent_activity_wizard", false);
        }

        setupToolbar();
        helpFragment = new TalriNiaHelpMenuFragment();

        // On recreation the saved instance replaces the new one. It is usually already attached,
        // and the isAdded check keeps it from being added twice.
        if (savedInstanceState != null) {
            helpFragment = getSupportFragmentManager().getFragment(savedInstanceState, "current_fragment");
        }

        if (helpFragment != null && !helpFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.help_container, helpFragment)
                    .commit();
        }
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "current_fragment", helpFragment);
    }

    /**
     * Each pop goes back one level and sets the menu title again. Only an empty back stack leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            navigateBackToParent();
        } else {
            getSupportFragmentManager().popBackStack();
            getToolbar().setTitle(R.string.title_talrinia_help_menu);
        }
    }

    private void navigateBackToParent() {
        // CLEAR_TOP reuses an existing MyDevicesActivity in the task and closes the activities
        // above it, this one included.
        if (fromStepper && !fromWizard) {
            Intent intent = new Intent(TalriNiaHelpActivity.this, MyDevicesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * The close icon calls onBackPressed, so the toolbar follows the same pop-before-leave rule as
     * the Back key.
     */
    private void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

}
