// Stand-in for the EU consent service's library (com.google.ads.consent), which no registry serves.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the user's consent in its own preferences file, so a choice survives a restart. No
 * consent server is asked: whether consent is required is the "consent_required" setting in that
 * file, true when unset, as for a user in the EU.
 */
public class ConsentInformation {
    private static final String PREFS = "com.google.ads.consent";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_REQUIRED = "consent_required";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // Gives a new object on each call, unlike the library, which keeps one shared instance.
        return new ConsentInformation(context);
    }

    /**
     * Answers at once with the stored status.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Answers at once and ignores publisherIds, while the library asks its server and may
        // report a failure instead.
        listener.onConsentInfoUpdated(
                ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name())));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean(KEY_REQUIRED, true);
    }

    public List<AdProvider> getAdProviders() {
        return Collections.singletonList(
                new AdProvider("Google", "https://policies.google.com/technologies/partner-sites"));
    }

    /**
     * Forgets the stored status, so the next start asks again.
     */
    public void reset() {
        prefs.edit().remove(KEY_STATUS).apply();
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }
}
