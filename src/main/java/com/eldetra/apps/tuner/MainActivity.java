/*
 * Hosts a three-page ViewPager2 with two TuningFragment pages and one DiapasonFragment, restores
 * the last page from default preferences and saves it again in onStop. On start it asks the
 * consent SDK whether the user is in the EEA or unknown. That answer, kept in consentRequired,
 * shows or hides the consent menu item and chooses one of three paths: load a personalized banner,
 * load a non-personalized one, or show the consent dialog first, whose buttons record the choice
 * and then load the banner. A dimming screen wake lock is held from onResume to onStop, and the
 * View click handlers at the end forward to the fragment on the matching page.
 */
package com.eldetra.apps.tuner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Starts false, so the consent menu item stays hidden until the consent callback reports an
     * EEA or unknown location.
     */
    private boolean consentRequired = false;
    /**
     * Kept in fields so the click listeners built inside each show method can dismiss the dialog
     * they belong to.
     */
    private AlertDialog consentDialog;
    private AlertDialog privacyDialog;
    private String tag = getClass().getSimpleName();

    TabPagerAdapter tabsAdapter;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private List<TuningFragment> mTuningFragments = new ArrayList<>();
    private int currentTab;

    /**
     * Created in onCreate, acquired in onResume and released in onStop; the isHeld checks stop a
     * repeated call from acquiring twice or releasing a lock that is not held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Runs once from onCreate, and the answer arrives asynchronously in the listener, which is
     * where ads are first requested. If the update fails, only a log line is written, so no banner
     * is loaded in that session.
     */
    private void requestConsentInfo(boolean closable){
        String[] publisherIds = { "pub-0000000000000000" };
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Reads the location flag the update just refreshed; for a user outside the EEA
                // the status switch is skipped and a personalized banner is loaded directly.
                consentRequired = ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown();
                // The menu may already be shown: prepare it again for the new value.
                invalidateOptionsMenu();
                if(consentRequired) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            loadAd(true);
                            break;
                        case NON_PERSONALIZED:
                            loadAd(false);
                            break;
                        case UNKNOWN:
                            // An unknown status in the EEA shows the dialog without a close
                            // button, so a banner is loaded only after the user picks yes or no.
                            showConsentDialog(false);
                            break;
                    }
                } else {
                    loadAd(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(tag,"failed to update consent info");
            }
        });
    }
    /**
     * Builds a dialog that lists this app's privacy link, then one link per ad provider from the
     * consent SDK, and ends with a text view acting as the OK button. Views are appended to
     * ll_eu_privacy in that order, so reordering the addView calls changes what the user reads.
     */
    private void showPrivacyDialog(){
        URL url = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.EUConsentDialog);
        LayoutInflater inflater = getLayoutInflater();
        View privacyView = inflater.inflate(R.layout.eu_privacy, null);
        builder.setView(privacyView);
        LinearLayout llPrivacy = privacyView.findViewById(R.id.ll_eu_privacy);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Link rows get 40 px side margins; the OK row below uses a 16 px right margin and right
        // gravity so it sits near the dialog edge.
        par.setMargins(40,5,40,5);
        LinearLayout.LayoutParams ParLastBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ParLastBtn.setMargins(40,5,16,5);
        ParLastBtn.gravity = Gravity.RIGHT;
        builder.setCancelable(true);
        try {
            url = new URL("http://www.privacy-policy.example/politica_privacidad.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        TextView tvThisApp = new TextView(this);
        tvThisApp.setText(R.string.privacy_thisApp);
        tvThisApp.setPadding(40,40,40,1);
        tvThisApp.setTextColor(getResources().getColor(R.color.colorPrivacySubTitle));
        llPrivacy.addView(tvThisApp);
        TextView tvLinkPolicy = new TextView(this);
        tvLinkPolicy.setText(Html.fromHtml("<a href=" + url + ">" +getResources().getString(R.string.app_name)+ "</a>"));
        tvLinkPolicy.setLinkTextColor(getResources().getColor(R.color.colorLinkPrivacy));
        tvLinkPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        llPrivacy.addView(tvLinkPolicy, par);
        TextView tvGoogleAdsPartners = new TextView(this);
        tvGoogleAdsPartners.setText(R.string.google_partners);
        tvGoogleAdsPartners.setPadding(40,20,40,1);
        tvGoogleAdsPartners.setTextColor(getResources().getColor(R.color.colorPrivacySubTitle));
        llPrivacy.addView(tvGoogleAdsPartners);

        // With no providers the loop below adds nothing, leaving only the app link and OK.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        List<AdProvider> adProviders = consentInformation.getAdProviders();


        for(AdProvider adProvider : adProviders){
            // The value of getPrivacyPolicyUrlString() becomes the link target and getName() the
            // visible text;
            // LinkMovementMethod below makes the link tappable.
            String linkPrivacy = ("<a href=" + adProvider.getPrivacyPolicyUrlString() + ">" + adProvider.getName() + "</a>");
            TextView provider = new TextView(this);
            provider.setText(Html.fromHtml(linkPrivacy));
            provider.setLinkTextColor(getResources().getColor(R.color.colorLinkPrivacy));
            provider.setMovementMethod(LinkMovementMethod.getInstance());
            llPrivacy.addView(provider, par);
        }

        TextView tvBtnOK = new TextView(this);
        tvBtnOK.setText("OK");
        tvBtnOK.setGravity(Gravity.RIGHT);
        tvBtnOK.setTextColor(getResources().getColor(R.color.colorAccent));
        llPrivacy.addView(tvBtnOK, ParLastBtn);
        tvBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // privacyDialog is assigned further down, before show, so it is already set by the
                // time this can be tapped.
                privacyDialog.dismiss();
            }
        });

        privacyDialog = builder.create();
        privacyDialog.show();
    }
    /**
     * Converts the display width from pixels to density-independent units for the adaptive banner;
     * for example, 1080 px at density 2.625 gives 411 after truncation. API 30 and above read the
     * real metrics from the activity's display, while older versions go through the window
     * manager's default display.
     */
    private AdSize getAdSize(){
        DisplayMetrics metrics = new DisplayMetrics();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDisplay().getRealMetrics(metrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        float widthPixels = metrics.widthPixels;
        float density = metrics.density;
        int adWidth = (int) (widthPixels/density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Each call adds a new AdView to ad_view_container, so calling it twice leaves more than one
     * banner there; onDestroy destroys every child. The extras limit ad content to the G rating
     * and, for a non-personalized request, set npa to 1.
     */
    private void loadAd(boolean isPersonalized){
        // Runs on every load, and its completion callback is empty, so the banner request below
        // does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                
            }
        });

        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.addView(adView);

        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        if(!isPersonalized){
            extras.putString("npa", "1");
        }

        AdSize adSize = getAdSize();
        // The size has to be set on the view before loadAd is called on it.
        adView.setAdSize(adSize);

        AdRequest adRequest = buildAdRequest(extras);
        adView.loadAd(adRequest);
    }
    /**
     * Attaches the extras bundle to the AdMob adapter, so the rating and npa keys travel with the
     * request.
     */
    private AdRequest buildAdRequest(Bundle extras) {
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }
    /**
     * Clears the consent SDK's stored status and then only shows a message, whose OK button does
     * nothing more. Nothing here asks for consent again; requestConsentInfo, which reads the
     * status, runs only from onCreate.
     */
    private void showConsentResetDialog(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.reset();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setMessage(R.string.eu_consent_reset_dialog);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    /**
     * Stores the choice under consentStatus in the default preferences; any value other than
     * exactly "PERSONALIZED" is stored as NON_PERSONALIZED, and apply writes asynchronously.
     */
    private void saveConsentStatus(String status){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        if(status.equals("PERSONALIZED")){
            editor.putString("consentStatus", "PERSONALIZED");
        } else {
            editor.putString("consentStatus", "NON_PERSONALIZED");
        }
        editor.apply();
    }
    /**
     * The order of addFragment calls fixes page positions. Pages 0 and 1 are tuning pages built
     * with 0 and 1, and page 2 is the diapason page, which sonarDiapason fetches by index 2.
     * Reordering the calls breaks the click handlers at the end of the class.
     */
    private void setupTabs(ViewPager2 viewPager) {
        //Adapter that connects tabs and fragments
        tabsAdapter = new TabPagerAdapter(this);

        TuningFragment tuningFragment = new TuningFragment().newInstance(0);
        TuningFragment piezoFragment = new TuningFragment().newInstance(1);

        tabsAdapter.addFragment(tuningFragment, getString(R.string.tab1));
        tabsAdapter.addFragment(piezoFragment, getString(R.string.tab2));
        tabsAdapter.addFragment(new DiapasonFragment().createInstance(2), getString(R.string.tab3));
        // The adapter has to be set before the mediator below is attached; each tab then takes its
        // title from the adapter by position.
        viewPager.setAdapter(tabsAdapter);
        //Associate tabs with viewPager in mediator
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                tab.setText(tabsAdapter.getPageTitle(position));
            }
        }).attach();

        // Restores the page that onStop saved under nTab, defaulting to the first page on first
        // run.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        currentTab = sharedPref.getInt("nTab", 0);
        viewPager.setCurrentItem(currentTab);
    }
    /**
     * Builds the consent dialog from eu_consent with cancelable set to false, so back and outside
     * taps do not close it; a close button is added only when canClose is true. Yes and No both
     * dismiss the dialog, thank the user, record the status in the SDK and in preferences, and
     * then load the matching banner. Learn more opens the privacy dialog on top without closing
     * this one.
     */
    public void showConsentDialog(boolean canClose){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.EUConsentDialog);
        LayoutInflater inflater = getLayoutInflater();
        View consentView = inflater.inflate(R.layout.eu_consent, null);
        builder.setView(consentView);
        builder.setCancelable(false);

        if(canClose) {
            builder.setPositiveButton(R.string.dialog_close, null);
        }

        consentDialog = builder.create();
        consentDialog.show();

        Button btn_consentYes = consentView.findViewById(R.id.btn_eu_consent_yes);
        Button btn_consentNo = consentView.findViewById(R.id.btn_eu_consent_no);
        btn_consentYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                consentDialog.cancel();
                Toast.makeText(MainActivity.this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
                ConsentInformation ci = ConsentInformation.getInstance(MainActivity.this);
                ci.setConsentStatus(ConsentStatus.PERSONALIZED);
                saveConsentStatus("PERSONALIZED");
                loadAd(true);
            }
        });
        btn_consentNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                consentDialog.cancel();
                Toast.makeText(MainActivity.this, getString(R.string.thank_you), Toast.LENGTH_SHORT).show();
                ConsentInformation ci = ConsentInformation.getInstance(MainActivity.this);
                ci.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                saveConsentStatus("NON_PERSONALIZED");
                loadAd(false);
            }
        });

        TextView tvLearnMore = consentView.findViewById(R.id.tv_eu_learn_more);
        tvLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyDialog();
            }
        });
    }

    /**
     * Back never calls super here. RateHelper either finishes the activity itself or shows a
     * rating dialog whose buttons finish it.
     */
    @Override
    public void onBackPressed() {
        RateHelper.checkRateApp(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        // Makes the hardware volume keys change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        setupTabs(viewPager);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Created unacquired here; onResume takes it and onStop gives it back, so the screen stays
        // on, dimmed, while the app is visible.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tuner:myWakeLock");

        requestConsentInfo(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are independent ifs, and every path still returns the superclass result.
        int id = item.getItemId();

        if (id == R.id.action_rate) {
            MenuActions.rateApp(this);
        }
        if (id == R.id.action_share) {
            MenuActions.shareApp(this);
        }
        if (id == R.id.action_moreapps) {
            MenuActions.showMoreApps(this);
        }
        if (id == R.id.action_about) {
            MenuActions.showAbout(this);
        }
        if (id == R.id.action_changeEUConsent) {
            showConsentResetDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the change-consent item while consentRequired is false, which covers every moment
        // before the consent callback first runs.
        if(!consentRequired) {
            MenuItem menuItem = menu.findItem(R.id.action_changeEUConsent);
            menuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!wakeLock.isHeld()){
            wakeLock.acquire();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The commit below writes synchronously, so the page index is stored before the stopped
        // activity may be killed.
        currentTab = viewPager.getCurrentItem();
        editor.putInt("nTab", currentTab);
        editor.commit();

        if(wakeLock.isHeld()){
            wakeLock.release();
        }
    }
    @Override
    protected void onDestroy() {
        // Every banner loadAd added holds this activity and its ad resources until destroyed.
        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        // The cast requires every child of the container to be an AdView, as loadAd adds them.
        for(int i = 0; i < adContainerView.getChildCount(); i++){
            ((AdView) adContainerView.getChildAt(i)).destroy();
        }
        super.onDestroy();
    }

    /**
     * These handlers cast the fragment on the current page to TuningFragment, so they must fire
     * only from pages 0 and 1; on page 2 the cast throws ClassCastException.
     */
    public void pulsarAfinacion(View view) {
        final TuningFragment fragment = (TuningFragment) tabsAdapter.getFragment(viewPager.getCurrentItem());
        fragment.onTuningButtonClick(view);
    }
    public void pulsarCuerdaMain(View view) {
        final TuningFragment fragment = (TuningFragment) tabsAdapter.getFragment(viewPager.getCurrentItem());
        fragment.onStringClick(view);
    }
    public void reiniciarAfinacion(View view){
        final TuningFragment fragment = (TuningFragment) tabsAdapter.getFragment(viewPager.getCurrentItem());
        fragment.resetTuning();
    }
    /**
     * Looks up page 2 directly, so the tone toggles whatever page is current.
     */
    public void sonarDiapason(View view) {
        final DiapasonFragment fragment = (DiapasonFragment) tabsAdapter.getFragment(2);
        fragment.toggleTone();
    }
}
