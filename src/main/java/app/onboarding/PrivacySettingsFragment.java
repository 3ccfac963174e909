/*
 * Shows privacy and legal preferences: two consent switches are checked from AppPreferences, two
 * text entries open web pages, and flipping a switch sends the new consent through SyncRequests.
 * While the fragment is resumed it also listens to the shared preferences, so when either consent
 * key changes elsewhere the matching switch is re-checked from AppPreferences. The fields keep the
 * switches for that listener, and the change listeners reach SyncRequests through the static
 * setters and the persist methods.
 */
package app.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.log.AppPreferences;

import com.prirorio.esysta.R;
import app.sync.SyncRequests;

public class PrivacySettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Kept as fields because onSharedPreferenceChanged updates them after onCreatePreferences has
     * returned.
     */
    SwitchPreferenceCompat surveySwitch;
    SwitchPreferenceCompat dataAnalysisSwitch;

    public PrivacySettingsFragment() {
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        requireActivity().setTitle(R.string.title_privacy);
        addPreferencesFromResource(R.xml.preferences_privacy);
        // Looked up only after the XML is added; the casts rely on these keys being switch
        // preferences in that resource.
        surveySwitch = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_survey_switch));
        dataAnalysisSwitch = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_data_analysis_switch));

        // The initial state comes from AppPreferences rather than from whatever value each switch
        // stored itself.
        surveySwitch.setChecked(AppPreferences.isSurveySwitch(getContext()));
        dataAnalysisSwitch.setChecked(AppPreferences.isDataAnalysisSwitch(getContext()));
        final Preference legalTextHint = findPreference(getString(R.string.pref_key_legal_notice_hint));
        final Preference legalTextSwitch = findPreference(getString(R.string.pref_key_legal_notice_switch));
        // These locals shadow the fields but look up the same keys, so the listeners set through
        // them apply to the same switches.
        final Preference surveySwitch = findPreference(getString(R.string.pref_key_survey_switch));
        final Preference dataAnalysisSwitch = findPreference(getString(R.string.pref_key_data_analysis_switch));

        final Preference agbText = findPreference(getString(R.string.agb_text));
        agbText.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The address is built by formatting a string resource, and the page opens in
                // whatever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(getString(R.string.agb_link, "https://portal.example"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        final Preference privacyText = findPreference(getString(R.string.privacy_text));
        privacyText.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(getString(R.string.privacy_link, "https://portal.example"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        // All four entries are made visible in code whatever their XML setting is.
        legalTextSwitch.setVisible(true);
        legalTextHint.setVisible(true);
        surveySwitch.setVisible(true);
        surveySwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the switch store the new value once the consent update has
                // been requested.
                setSurveyFromPreference(PrivacySettingsFragment.this, (Boolean) newValue);
                return true;
            }
        });
        dataAnalysisSwitch.setVisible(true);
        dataAnalysisSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                setDataAnalysisFromPreference(PrivacySettingsFragment.this, (Boolean) newValue);
                return true;
            }
        });
    }

    private void persistSurvey(final boolean isSurveyConsent) {

        // Sends the survey choice through SyncRequests; the switch stores its own preference value
        // once the change listener returns true.
        SyncRequests.updateSurveyConsent(getContext(), isSurveyConsent);
    }

    private void persistDataAnalysis(final boolean isDataAnalysisSwitch) {

        SyncRequests.updateDataConsent(getContext(), isDataAnalysisSwitch);
    }

    @Override
    public void onPause() {
        // Unregistered before pausing so no callback touches the switches while the fragment is
        // not resumed; onResume registers it again.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys are compared as literals rather than through the string resources used for
        // findPreference. setChecked does not go through the change listeners, so refreshing a
        // switch here does not send the consent again.
        if ("pref_survey_switch".equals(key)) {
            surveySwitch.setChecked(AppPreferences.isSurveySwitch(getContext()));
        }
        else if ("pref_data_analysis_switch".equals(key)) {
            dataAnalysisSwitch.setChecked(AppPreferences.isDataAnalysisSwitch(getContext()));
        }
    }

    /**
     * Static helpers that take the fragment explicitly; the anonymous change listeners call them
     * with PrivacySettingsFragment.this.
     */
    private static void setSurveyFromPreference(final PrivacySettingsFragment fragment, final boolean newValue) {

        fragment.persistSurvey(newValue);
    }

    private static void setDataAnalysisFromPreference(final PrivacySettingsFragment fragment, final boolean newValue) {

        fragment.persistDataAnalysis(newValue);
    }

}
