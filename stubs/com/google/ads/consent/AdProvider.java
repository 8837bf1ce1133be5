// Stand-in for the EU consent service's library (com.google.ads.consent), which no registry serves.
package com.google.ads.consent;

/**
 * An ad provider whose privacy policy the user may read before giving consent.
 */
public class AdProvider {
    private final String name;
    private final String privacyPolicyUrlString;

    AdProvider(String name, String privacyPolicyUrlString) {
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrlString;
    }
}
