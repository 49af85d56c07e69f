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
    public static AccountSetupBasics.b lookup(Activity activity, String key) {
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
        if (stored == null) return null;
        try {
            JSONObject json = new JSONObject(stored);
            AccountSetupBasics.b provider = new AccountSetupBasics.b();
            provider.a = json.optString("a", null);
            provider.b = json.optString("b", null);
            provider.c = json.optString("c", null);
            provider.d = new URI(json.getString("d"));
            provider.e = json.optString("e", null);
            provider.f_3 = new URI(json.getString("f_3"));
            provider.g = json.optString("g", null);
            provider.h = json.optString("h", null);
            return provider;
        } catch (Exception e) {
            Log.e("MailCfg", "okAG Error reading cached provider " + e.getMessage());
        }
        return null;
    }

    /**
     * Stores the provider under key, replacing any earlier one.
     */
    public static void store(Activity activity, String key, AccountSetupBasics.b provider) {
        try {
            JSONObject json = new JSONObject().put("a", provider.a).put("b", provider.b).put("c", provider.c)
                    .put("d", provider.d.toString()).put("e", provider.e).put("f_3", provider.f_3.toString())
                    .put("g", provider.g).put("h", provider.h);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, json.toString()).commit();
        } catch (Exception e) {
            Log.e("MailCfg", "okAG Error caching provider " + e.getMessage());
        }
    }
}
