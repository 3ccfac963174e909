package com.prirorio.esysta.ui;

import com.prirorio.esysta.R;

/**
 * The open-source licences of the libraries the app uses: a text page like the legal notice.
 * Opened from the settings; the up arrow goes back to them.
 */
public class LicensesActivity extends LegalNoticeActivity {

    @Override
    protected int getTitleResId() {
        return R.string.pref_title_licenses;
    }

    @Override
    protected int getTextResId() {
        return R.string.licenses_text;
    }
}
