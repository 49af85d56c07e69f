/*
 * Starts the app by running PurchaseChecker.checkPurchase and calls PurchaseChecker.disposeBilling
 * when destroyed. Its options menu opens account setup or sends the log. The tests show
 * billingHelper being filled by the check and cleared on destroy.
 */
package drabevio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import drabevio.support.LogExporter;
import drabevio.support.PurchaseChecker;

import billing.BillingHelper;

import com.fsck.k9.activity.setup.AccountSetupBasics;
import com.noadsbillbadgenoasync.meilapp.R;

/**
 * The app's start: checks for an earlier purchase, releases billing when destroyed, and reaches
 * account setup and the log report from its options menu.
 */
public class DrawerActivity extends Activity {

    public BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The prompt flag is true unless key_user_reject_purchase was stored. The tests show an
        // unpaid user prompted only when it is true.
        PurchaseChecker.checkPurchase(prefs, !prefs.getBoolean("key_user_reject_purchase", false), this);
    }

    @Override
    protected void onDestroy() {
        // Billing is released before the framework's own teardown runs.
        PurchaseChecker.disposeBilling(this);
        super.onDestroy();
    }

    /**
     * Records whether the item was purchased.
     */
    public void updatePurchaseState(SharedPreferences prefs, boolean purchased) {
        // commit writes synchronously, so the value can be read back at once.
        prefs.edit().putBoolean("key_purchased", purchased).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_account) {
            startActivity(new Intent(this, AccountSetupBasics.class));
        } else if (item.getItemId() == R.id.send_log) {
            LogExporter.sendLog(this);
        } else {
            // Items this screen does not handle get the framework's default result.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
