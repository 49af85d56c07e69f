package drabevio;

import android.app.Activity;

/**
 * Names that the support code shares: the provider cache's keys and the billing key.
 */
public class AppSupport {

    /**
     * Joins a cache's name and an address into one key.
     */
    public static String cacheKey(String cacheName, String address) {
        return cacheName + ":" + address;
    }

    /**
     * Names this app's provider cache.
     */
    public static String providerKey(Activity activity) {
        return activity.getPackageName() + ".providers";
    }

    /**
     * The billing public key is not in the source, so none is given.
     */
    public static String billingKey() {
        return null;
    }
}
