package com.eldetra.apps.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Naming BaseAdView in instrumentedPackages lets Robolectric instrument that class, which the
 * LoadedAds shadow needs in order to take over its loadAd.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsentTest.LoadedAds.class, instrumentedPackages = "com.google.android.gms.ads.BaseAdView")
public class ConsentTest extends AppTest {

    /** Keeps each banner request, so that a test can read its extras. */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class LoadedAds extends ShadowViewGroup {
        /**
         * Static because a shadow exists per view; it gathers the requests of every banner in the
         * process.
         */
        static final List<AdRequest> requests = new ArrayList<>();

        @Implementation
        protected void loadAd(AdRequest request) {
            requests.add(request);
        }
    }

    @Before
    public void noAdsYet() {
        LoadedAds.requests.clear();
    }

    private Dialog consentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it shows and holds the yes button, so null means no
        // consent dialog is up even when some other dialog is.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_eu_consent_yes) != null ? dialog : null;
    }

    private void assertBanner(boolean personalized) {
        FrameLayout container = view(R.id.ad_view_container);
        assertEquals(1, container.getChildCount());
        // 320 is the width of the standard banner size.
        assertEquals(320, ((AdView) container.getChildAt(0)).getAdSize().getWidth());
        assertEquals(1, LoadedAds.requests.size());
        Bundle extras = LoadedAds.requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("G", extras.getString("max_ad_content_rating"));
        // A non-personalized request carries npa set to "1"; a personalized one carries no npa key
        // at all.
        assertEquals(personalized ? null : "1", extras.getString("npa"));
    }

    private void choose(int button, String status, boolean personalized) {
        start(true);
        // With consent required, the banner waits for an answer, hence the empty container.
        assertEquals(0, ((FrameLayout) view(R.id.ad_view_container)).getChildCount());
        consentDialog().findViewById(button).performClick();
        idle();
        assertNull(consentDialog());
        // The answer is stored in the default preferences as PERSONALIZED or NON_PERSONALIZED.
        assertEquals(status, PreferenceManager.getDefaultSharedPreferences(activity).getString("consentStatus", null));
        assertBanner(personalized);

        // The consent information keeps the choice: the next start loads the same ad at once.
        LoadedAds.requests.clear();
        // Robolectric keeps shared preferences for the whole test, so this start sees the stored
        // answer.
        start(true);
        assertNull(consentDialog());
        assertBanner(personalized);
    }

    @Test
    public void yesLoadsAPersonalizedBannerNowAndAtTheNextStart() {
        choose(R.id.btn_eu_consent_yes, "PERSONALIZED", true);
    }

    @Test
    public void noLoadsANonPersonalizedBannerNowAndAtTheNextStart() {
        choose(R.id.btn_eu_consent_no, "NON_PERSONALIZED", false);
    }

    @Test
    public void withoutConsentRequiredAPersonalizedBannerLoadsAndTheMenuHidesTheChange() {
        start(false);
        assertNull(consentDialog());
        assertBanner(true);
        // menu returns false because the change-consent item is hidden when consent is not
        // required.
        assertFalse(menu(R.id.action_changeEUConsent));
    }

    @Test
    public void changingTheConsentResetsTheChoice() {
        start(true);
        // No idle after this click; menu idles the looper after picking the item.
        consentDialog().findViewById(R.id.btn_eu_consent_yes).performClick();
        assertTrue(menu(R.id.action_changeEUConsent));
        Dialog reset = ShadowDialog.getLatestDialog();
        assertTrue(reset.isShowing());
        assertEquals(activity.getString(R.string.eu_consent_reset_dialog),
                ((TextView) reset.findViewById(android.R.id.message)).getText().toString());

        // A fresh start that shows the consent dialog again proves the reset cleared the stored
        // answer.
        start(true);
        assertTrue(consentDialog().isShowing());
    }

    @Test
    public void learnMoreListsThePrivacyLinksAndOkClosesThem() {
        start(true);
        Dialog consent = consentDialog();
        consent.findViewById(R.id.tv_eu_learn_more).performClick();
        idle();
        Dialog privacy = ShadowDialog.getLatestDialog();
        LinearLayout links = privacy.findViewById(R.id.ll_eu_privacy);
        List<String> texts = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < links.getChildCount(); i++) {
            TextView row = (TextView) links.getChildAt(i);
            texts.add(row.getText().toString());
            // Rows without a link hold plain text, so spans are read only from Spanned text; urls
            // thus lists the links in row order.
            if (row.getText() instanceof Spanned) {
                Spanned text = (Spanned) row.getText();
                for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) urls.add(span.getURL());
            }
        }
        assertEquals(List.of("This app", "Guitar Tuner", "Google and its ad partners", "Google", "OK"), texts);
        assertEquals(List.of("http://www.privacy-policy.example/politica_privacidad.html",
                "https://policies.google.com/technologies/partner-sites"), urls);

        // Child 4 is the OK row of the list checked above; closing the privacy dialog leaves the
        // consent dialog open beneath it.
        links.getChildAt(4).performClick();
        idle();
        assertFalse(privacy.isShowing());
        assertTrue(consent.isShowing());
    }
}
