/*
 * Robolectric tests of PurchaseChecker on DrawerActivity. Setup already runs one check with the
 * prompt enabled, so an unpaid user is recorded and prompted. The tests cover the prompt's three
 * buttons, an earlier purchase, a missing network and releasing the billing helper.
 */
package drabevio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import billing.BillingHelper;
import billing.Inventory;

import drabevio.DrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckerTest {

    /**
     * setup() runs onCreate, so checkPurchase has already run before each test body.
     */
    private final ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
    private final DrawerActivity activity = controller.get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    @Test
    public void unpaidIsRecordedAndPromptedOnlyWhenAsked() {
        // The unpaid check leaves two entries: item_chk_yukhkg true and key_purchased false.
        assertTrue(prefs.getBoolean("item_chk_yukhkg", false));
        assertFalse(prefs.getBoolean("key_purchased", true));
        // Clears the dialog from setup, so the check with the prompt off can be seen to show none.
        ShadowAlertDialog.reset();
        PurchaseChecker.checkPurchase(prefs, false, activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs any work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laterStoresNothingBuyNowOpensStoreNoThanksIsStored() {
        click(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button stores nothing; only the two entries from setup remain.
        assertEquals(2, prefs.getAll().size());

        PurchaseChecker.checkPurchase(prefs, true, activity);
        click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button opens a VIEW intent whose host is play.google.com.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());

        PurchaseChecker.checkPurchase(prefs, true, activity);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("key_user_reject_purchase", false));
    }

    @Test
    public void earlierPurchaseIsRecordedWithoutPrompt() {
        prefs.edit().clear().commit();
        ShadowAlertDialog.reset();
        // Inventory keeps its purchases in a static set, so the finally block removes this one
        // before it can leak into other tests.
        Inventory.setPurchase("yukhkg", true);
        try {
            PurchaseChecker.checkPurchase(prefs, true, activity);
        } finally {
            Inventory.setPurchase("yukhkg", false);
        }
        assertTrue(prefs.getBoolean("key_purchased", false));
        // A purchase found sets key_purchased to true, writes no item_chk_yukhkg entry and shows
        // no prompt.
        assertFalse(prefs.contains("item_chk_yukhkg"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNetworkDoesNothing() {
        // Destroying first releases the helper from setup. With no active network the check then
        // leaves the helper null and the preferences empty.
        controller.destroy();
        prefs.edit().clear().commit();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PurchaseChecker.checkPurchase(prefs, true, activity);
        assertNull(activity.billingHelper);
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void destroyReleasesBillingAndNextCheckMakesFreshHelper() {
        BillingHelper first = activity.billingHelper;
        controller.destroy();
        // disposeBilling clears the field on destroy, and the next check puts in a different
        // helper.
        assertNull(activity.billingHelper);
        PurchaseChecker.checkPurchase(prefs, false, activity);
        assertNotSame(first, activity.billingHelper);
    }
}
