// Stand-in for the billing service's client, which these machines lack (see README). Setup
// succeeds and the inventory holds no purchase, so the app is unpaid; only a test's own call to
// Inventory.setPurchase adds one.
package billing;

import android.content.Context;

public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private boolean disposed;

    public BillingHelper(Context context, String publicKey) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(true, "Setup successful."));
    }

    public void queryInventory(InventoryListener listener) throws BillingException {
        if (disposed) throw new BillingException("Billing helper was disposed.");
        listener.onInventoryLoaded(new BillingResult(true, "Inventory loaded."), new Inventory());
    }

    public void dispose() {
        disposed = true;
    }
}
