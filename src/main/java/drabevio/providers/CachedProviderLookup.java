package drabevio.providers;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fsck.k9.activity.setup.AccountSetupBasics;

import java.net.URI;

import org.json.JSONObject;

/**
 * Providers found online, kept in the app's SharedPreferences under the keys that
 * AppSupport.cacheKey makes.
 */
public class CachedProviderLookup {

    /**
     * The provider stored under key, or null when none is or it can't be read.
     */
    public static AccountSetupBasics.Provider lookup(Activity activity, String key) {
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
        if (stored == null) return null;
        try {
            JSONObject json = new JSONObject(stored);
            AccountSetupBasics.Provider provider = new AccountSetupBasics.Provider();
            // These keys must match the ones store writes. store omits null fields, and optString
            // gives null for them here.
            provider.id = json.optString("a", null);
            provider.label = json.optString("b", null);
            provider.domain = json.optString("c", null);
            // getString throws when a URI key is missing, so such an entry reads as null.
            provider.incomingUriTemplate = new URI(json.getString("d"));
            provider.incomingUsernameTemplate = json.optString("e", null);
            provider.outgoingUriTemplate = new URI(json.getString("f_3"));
            provider.outgoingUsernameTemplate = json.optString("g", null);
            provider.note = json.optString("h", null);
            return provider;
        } catch (Exception e) {
            Log.e("MailCfg", "okAG Error reading cached provider " + e.getMessage());
        }
        return null;
    }

    /**
     * Stores the provider under key, replacing any earlier one.
     */
    public static void store(Activity activity, String key, AccountSetupBasics.Provider provider) {
        try {
            // A null URI template throws on toString, and then nothing is stored. Null fields are
            // left out of the JSON.
            JSONObject json = new JSONObject().put("a", provider.id).put("b", provider.label).put("c", provider.domain)
                    .put("d", provider.incomingUriTemplate.toString()).put("e", provider.incomingUsernameTemplate)
                    .put("f_3", provider.outgoingUriTemplate.toString()).put("g", provider.outgoingUsernameTemplate)
                    .put("h", provider.note);
            // This replaces any earlier value under the key.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, json.toString()).commit();
        } catch (Exception e) {
            Log.e("MailCfg", "okAG Error caching provider " + e.getMessage());
        }
    }
}
