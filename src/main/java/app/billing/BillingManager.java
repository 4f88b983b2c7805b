package app.billing;

import android.app.Activity;
import android.util.Log;

import d.c.a.a.a_2;
import d.c.a.a.b_2;
import d.c.a.a.d_2;
import d.c.a.a.e_2;
import d.c.a.a.f_2;
import d.c.a.a.g_2;
import d.c.a.a.i_2;
import d.c.a.a.k;
import d.c.a.a.l;
import d.c.a.a.m;
import d.c.a.a.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements k {

    private static final String LOG_TAG = "BillingManager";

    public final Activity activity;
    public final BillingCallbacks listener;

    public d_2 billingClient;
    public boolean connected;
    public g_2 lastBillingResult;
    /**
     * Holds every purchase in state 1 passed to handlePurchase. It is cleared only when an
     * inventory query succeeds, so purchases from the update callback are appended to the last
     * inventory.
     */
    public final List<i_2> purchases = new ArrayList<>();

    public interface BillingCallbacks {
        void onBillingReady();
        void onPurchasesUpdated2(int resultCode, List<i_2> purchases);
        void onPurchaseAcknowledged();
    }

    /**
     * Passes this instance to the client builder and connects at once. onBillingReady fires, then
     * purchases are queried, and both happen only after a setup result of 0.
     */
    public BillingManager(Activity activity, final BillingCallbacks listener) {
        Log.d(LOG_TAG, "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        d_2.b_2 builder = d_2.a(this.activity);
        builder.a(this);
        builder.b();
        billingClient = builder.a();

        Log.d(LOG_TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                listener.onBillingReady();
                Log.d(LOG_TAG, "Setup successful. Querying inventory.");
                queryPurchases2();
            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void a(g_2 result, List<i_2> purchases) {
        // Purchases are handled only when the code is 0 and the list is non-null. A code of 0 with
        // a null list falls through to the warning branch.
        if (result.b() == 0 && purchases != null) {
            for (i_2 purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.b() == 1) {
            Log.i(LOG_TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(LOG_TAG, "onPurchasesUpdated() got unknown resultCode: " + result.b());
        }

        // Called for every outcome, including cancel and errors. It passes the whole cached list,
        // not only the purchases in this update.
        listener.onPurchasesUpdated2(result.b(), this.purchases);
    }

    /**
     * Start a purchase flow
     */
    public void launchBillingFlow(final l params) {
        // Runs at once when connected. Otherwise it runs only after a reconnect reports 0.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                f_2.b_2 builder = f_2.k();
                builder.a(params);
                f_2 flowParams = builder.a();
                billingClient.a(activity, flowParams);
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final n listener) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                m.b_2 builder = m.c();
                builder.a(skuList);
                builder.a(itemType);
                billingClient.a(builder.a(), new n() {
                    @Override
                    public void a(g_2 result, List<l> skuDetailsList) {
                        listener.a(result, skuDetailsList);
                    }
                });
            }
        });
    }

    public void destroy() {
        Log.d(LOG_TAG, "Destroying the manager.");

        // Releasing the client and clearing the field both depend on b() returning true. When it
        // returns false, nothing is released and the field keeps its value.
        if (billingClient != null && billingClient.b()) {
            billingClient.a();
            billingClient = null;
        }
    }

    public final void handlePurchase(i_2 purchase) {

        // Only purchases in state 1 are cached. Any other state is dropped without logging.
        if (purchase.b() == 1) {
            Log.d(LOG_TAG, "Got a verified purchase: " + purchase);

            purchases.add(purchase);
            // An acknowledge request is sent only when f() is false, and its result arrives on
            // acknowledgeListener.
            if (!purchase.f()) {
                a_2.b_2 builder = a_2.c();
                builder.a(purchase.c());
                a_2 acknowledgeParams = builder.a();
                billingClient.a(acknowledgeParams, acknowledgeListener);
            } else {
                Log.i("MyLog", "purchase with Sku: [" + purchase.e() + "] has been already acknowledged");
            }
        }
    }

    public b_2 acknowledgeListener = new b_2() {
        @Override
        public void a(g_2 billingResult) {
            Log.i("MyLog", "AcknowledgePurchaseResponseListener - billingResult.getResponseCode(): " + billingResult.b());
            Log.i("MyLog", "AcknowledgePurchaseResponseListener - billingResult.getDebugMessage(): " + billingResult.a());
            // onPurchaseAcknowledged fires only on code 0. Any other code is logged and nothing
            // else happens.
            if(billingResult.b() == 0) {
                listener.onPurchaseAcknowledged();
            }
        }
    };

    public final void startConnection(final Runnable onSetupFinished) {
        billingClient.a(new e_2() {
            @Override
            public void a(g_2 result) {

                Log.d(LOG_TAG, "Setup finished. Response code: " + result.b());

                // A setup code other than 0 leaves connected unchanged and drops onSetupFinished,
                // so a request queued through executeServiceRequest never runs.
                if (result.b() == 0) {
                    connected = true;
                    lastBillingResult = result;
                    if (onSetupFinished != null) {
                        onSetupFinished.run();
                    }
                }
            }

            @Override
            public void a() {
                // A disconnect only clears the flag. The next executeServiceRequest starts a new
                // connection.
                connected = false;
            }
        });
    }

    /**
     * Runs the request on the caller's thread when connected. Otherwise it starts one connection
     * attempt and runs the request from that attempt's success callback.
     */
    public final void executeServiceRequest(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startConnection(runnable);
        }
    }

    public final void processInventoryResult(i_2.a_2 inventoryResult) {
        // Returning early leaves the cached purchases untouched.
        if (billingClient == null || inventoryResult.c() != 0) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + inventoryResult.c()
                    + ") was bad - quitting");
            return;
        }

        Log.d(LOG_TAG, "Query inventory was successful.");

        // Updating the purchases inventory with new list of purchases
        purchases.clear();
        // Reuses lastBillingResult as this update's result. It is set only on a setup code of 0,
        // so listeners always receive 0 here, not the query's code.
        a(lastBillingResult, inventoryResult.b());
    }

    public final void queryPurchases2() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // This in-app result is the one passed on. Subscription purchases are added to its
                // b() list only when their own query returns 0.
                i_2.a_2 purchasesResult = billingClient.b("inapp");
                Log.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well


                if (areSubscriptionsSupported2()) {
                    i_2.a_2 subscriptionResult = billingClient.b("subs");
                    Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(LOG_TAG, "Querying subscriptions result code: "
                            + subscriptionResult.c()
                            + " res: " + subscriptionResult.b().size());

                    if (subscriptionResult.c() == 0) {
                        purchasesResult.b()
                                .addAll(subscriptionResult.b());
                    } else {
                        Log.e(LOG_TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.c() == 0) {
                    Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(LOG_TAG, "queryPurchases() got an error response code: "
                            + purchasesResult.c());
                }
                processInventoryResult(purchasesResult);
            }
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public final boolean areSubscriptionsSupported2() {
        // Only a code of 0 counts as supported. Any other code is logged and returns false.
        int responseCode = billingClient.a("subscriptions").b();
        if (responseCode != 0) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }
}
