// Stand-in for the EU consent service's library (com.google.ads.consent), which no registry serves.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
