/*
 * Posts a LocaleChangedEvent on the application repository when the system reports a locale
 * change. It also offers a static check that compares the current default language with the
 * language kept in AppPreferences.
 */
package com.prirorio.esysta.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirorio.esysta.Application;
import com.prirorio.esysta.R;

import app.log.AppPreferences;
import app.log.Logger;

import app.events.LocaleChangedEvent;

import java.util.Locale;

/**
 * Broadcast Receiver that handles Language/Locale changes, which are broadcast by the system as explained in
 * {@link Intent#ACTION_LOCALE_CHANGED}, and posts an event about the change.
 */

public class LocaleReceiver extends BroadcastReceiver {
    private static final String TAG = LocaleReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // compareTo returning 0 means the action equals ACTION_LOCALE_CHANGED; any other action is
        // ignored.
        if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
            Logger.debug(TAG, "Locale Receiver -> Language change sent");

            Application.getInstance().getRepository().post(new LocaleChangedEvent());
        }
    }

    public static boolean isLanguageChanged(Context context) {
        String device_locale = Locale.getDefault().getLanguage();
        // The first call only stores the current language
        boolean isLanguageChanged;
        if (AppPreferences.getDeviceLocale(context).equals("")) {
            isLanguageChanged = false;
            AppPreferences.setDeviceLocale(context, device_locale);
        } else {
            // A change counts only when the language code differs from the stored one and also
            // appears in R.array.supported_languages; for example, stored "en" and current "de"
            // gives true only if "de" is listed.
            isLanguageChanged = !AppPreferences.getDeviceLocale(context).equals(device_locale) && isSupportedLanguage(context, device_locale);
        }
        return isLanguageChanged;
    }

    /**
     * Exact, case-sensitive match of the language code against each entry of the
     * supported_languages resource.
     */
    private static boolean isSupportedLanguage(Context context, String locale){
        String[] supportedLanguages = context.getResources().getStringArray(R.array.supported_languages);
        for (String language : supportedLanguages) {
            if (language.equals(locale)) return true;
        }
        return false;
    }
}
