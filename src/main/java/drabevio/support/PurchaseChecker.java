/*
 * Checks with the billing library whether the app's in-app item has been bought and records the
 * result on a DrawerActivity. checkPurchase replaces the activity's billingHelper, waits for setup
 * to finish, then queries the inventory. Only inside that inventory callback does it read the
 * purchase, update state through updatePurchaseState and, when asked, prompt the user to support
 * the app. disposeBilling releases the helper and clears the field, and checkPurchase calls it
 * first so each check starts from a newly created helper.
 */
package drabevio.support;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import drabevio.AppSupport;
import drabevio.DrawerActivity;

import billing.BillingHelper;
import billing.BillingResult;
import billing.Inventory;

import com.fsck.k9.e.w;
import com.noadsbillbadgenoasync.meilapp.R;

public class PurchaseChecker {
    /**
     * Nothing happens unless w.a(activity) returns true. Results reach the activity only through
     * the setup and inventory listeners, and promt decides whether the support dialog appears when
     * the item is not owned.
     */
    public static void checkPurchase(final SharedPreferences prefs, final boolean promt, final DrawerActivity activity){
        if (w.a(activity)){
            if (activity.billingHelper!=null)disposeBilling(activity);

            activity.billingHelper = new BillingHelper(activity,AppSupport.billingKey());
            activity.billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {

                    if (!result.isSuccess()){
                        Log.e("MailDev", "okAG Not Sucess setup: "+result.getMessage()+" "+new Exception().getStackTrace()[0].toString());
                    }
                    else{
                        // Check if we have the Item on our inventory, so we know we buy before

                        try {
                            // The inventory is queried only after a successful setup; a
                            // BillingException from the query is logged and the purchase state is
                            // left unchanged.
                            activity.billingHelper.queryInventory(new BillingHelper.InventoryListener() {

                                @Override
                                public void onInventoryLoaded(BillingResult result, Inventory inventory) {

                                    if (result.isFailure()) {

                                        Log.e("MailDev", "okAG Failure checking purchase: "+result.getMessage()+" "+new Exception().getStackTrace()[0].toString());
                                    }
                                    else{
                                        // Owning the item with id yukhkg marks the purchase state
                                        // as true.
                                        if (inventory.hasPurchase("yukhkg")){
                                            Log.e("MailDev", "okAG the item was  purchased before:  "+new Exception().getStackTrace()[0].toString());
                                            activity.updatePurchaseState(prefs,true);
                                        }
                                        else{
                                            Log.e("MailDev", "okAG the item was not purchased before:  "+new Exception().getStackTrace()[0].toString());
                                            // Stores the flag item_chk_yukhkg as true in prefs
                                            // before updatePurchaseState is told false.
                                            prefs.edit().putBoolean("item_chk_yukhkg",true).commit();

                                            activity.updatePurchaseState(prefs,false);
                                            // With promt set, a dialog offers three choices. later
                                            // closes it with no other effect, buy_now on the
                                            // negative button opens a store page, and no_txs on
                                            // the positive button stores key_user_reject_purchase
                                            // as true.
                                            if (promt)
                                                new AlertDialog.Builder(activity)
                                                        .setTitle(R.string.support_us)
                                                        .setMessage(R.string.support_us_msg)
                                                        .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.promail"));
                                                                activity.startActivity(intent);

                                                            }
                                                        })
                                                        .setPositiveButton(R.string.no_txs, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                prefs.edit().putBoolean("key_user_reject_purchase", true).commit();
                                                            }
                                                        })
                                                        .show();
                                        }

                                    }
                                }
                            });
                        } catch (BillingHelper.BillingException e) {
                            Log.e("MailDev", "okAG exception progress purchase flow: "+e.getMessage()+" "+new Exception().getStackTrace()[0].toString());


                        }
                    }

                }
            });
        }
    }
    /**
     * Calls dispose and then clears billingHelper even when dispose throws, so the field is null
     * afterwards whether or not disposal succeeded.
     */
    public static void disposeBilling(DrawerActivity activity){
        if (activity.billingHelper!=null) {
            try {
                activity.billingHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.billingHelper = null;
        }

    }
}
