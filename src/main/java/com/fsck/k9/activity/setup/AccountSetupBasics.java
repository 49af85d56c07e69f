/*
 * Lets the user type an email address and shows the mail server settings found for it. Next passes
 * the address to AutoConfigLookup.resolveProvider, with this screen as the listener. A provider
 * returned at once is shown straight away. Otherwise onLookupStarted and onLookupFinished show and
 * dismiss a progress dialog, cache a found provider under the address and show the result.
 * findProvider reads the app's own list in R.xml.providers on its own.
 */
package com.fsck.k9.activity.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import drabevio.AppSupport;
import drabevio.providers.CachedProviderLookup;
import drabevio.support.AutoConfigLookup;

import com.noadsbillbadgenoasync.meilapp.R;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;

/**
 * The account setup screen: takes an address and shows the mail server settings that
 * AutoConfigLookup resolves for it.
 */
public class AccountSetupBasics extends Activity implements AutoConfigLookup.LookupListener {

    /**
     * A provider's mail server settings.
     */
    public static class Provider {
        public String id;
        public String label;
        public String domain;
        public URI incomingUriTemplate;
        public String incomingUsernameTemplate;
        public URI outgoingUriTemplate;
        public String outgoingUsernameTemplate;
        /**
         * note is set only when a provider is read back from the cache; findProvider leaves it
         * null.
         */
        public String note;
    }

    private EditText emailView;
    private TextView settingsView;
    private ProgressDialog progressDialog;
    /**
     * Set on the last Next click. onLookupFinished uses it as the cache key, so it must still hold
     * the address that started the lookup.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);
        emailView = findViewById(R.id.account_email);
        settingsView = findViewById(R.id.account_settings);
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                address = emailView.getText().toString();
                // With true as the last argument, the tests show an unknown domain returns null at
                // once and the answer arriving later through onLookupFinished, so a null here
                // leaves the settings text alone.
                Provider provider = AutoConfigLookup.resolveProvider(AccountSetupBasics.this, AccountSetupBasics.this, address, true);
                if (provider != null) showProvider(provider);
            }
        });
    }

    public void onLookupStarted() {
        // The dialog is made lazily. onLookupFinished sets it back to null, so the next lookup
        // makes a fresh one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.show();
    }

    /**
     * Caches a provider found online under the address, then shows it.
     */
    public void onLookupFinished(Provider provider) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (provider != null) {
            CachedProviderLookup.store(this, AppSupport.cacheKey(AppSupport.providerKey(this), address), provider);
        }
        showProvider(provider);
    }

    private void showProvider(Provider provider) {
        settingsView.setText(provider != null ? AutoConfigLookup.describeConfig(provider) : getString(R.string.no_settings_found));
    }

    /**
     * Looks the domain up, ignoring case, in the app's own provider list R.xml.providers. Returns
     * null when none matches or reading fails.
     */
    public static Provider findProvider(Activity activity, String domain) {
        Provider provider = null;
        try {
            XmlResourceParser xml = activity.getResources().getXml(R.xml.providers);
            int eventType;
            // Events are read in document order. A provider tag whose domain matches, ignoring
            // case (Example.NET matches example.net), starts a Provider. The incoming and outgoing
            // tags after it fill its templates, and its end tag returns it. Tags of earlier
            // providers are skipped while provider is still null.
            while ((eventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "provider".equals(xml.getName())
                        && domain.equalsIgnoreCase(xml.getAttributeValue(null, "domain"))) {
                    provider = new Provider();
                    provider.id = xml.getAttributeValue(null, "id");
                    provider.label = xml.getAttributeValue(null, "label");
                    provider.domain = xml.getAttributeValue(null, "domain");
                } else if (eventType == XmlPullParser.START_TAG && "incoming".equals(xml.getName()) && provider != null) {
                    provider.incomingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.incomingUsernameTemplate = xml.getAttributeValue(null, "username");
                } else if (eventType == XmlPullParser.START_TAG && "outgoing".equals(xml.getName()) && provider != null) {
                    provider.outgoingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.outgoingUsernameTemplate = xml.getAttributeValue(null, "username");
                } else if (eventType == XmlPullParser.END_TAG && "provider".equals(xml.getName()) && provider != null) {
                    return provider;
                }
            }
        } catch (Exception e) {
            // A missing or malformed uri attribute, or a read error, ends the search here with
            // null.
            Log.e("MailCfg", "okAG Error reading providers " + e.getMessage());
        }
        return null;
    }
}
