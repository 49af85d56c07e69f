// Stand-in for the billing service's inventory (see BillingHelper and README). It holds no
// purchase unless a test adds one.
package billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private static final Set<String> purchases = new HashSet<String>();

    /**
     * For tests only: adds (owned true) or removes a purchase of the item.
     */
    public static void setPurchase(String sku, boolean owned) {
        if (owned) purchases.add(sku);
        else purchases.remove(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
