/*
 * Connects to Google Play Billing, launches purchase flows, looks up product details, and
 * acknowledges completed purchases while keeping a local list of them. The constructor starts the
 * connection, and a successful setup tells the caller billing is ready and then queries owned
 * in-app and subscription purchases. Every request passes through executeServiceRequest, which
 * runs it at once when the connected flag is set or otherwise reconnects first and runs it after a
 * successful setup. Purchases reported by the library, or found by the inventory query, go through
 * onPurchasesUpdated and handlePurchase into the shared purchases list, and the caller is notified
 * through BillingCallbacks.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String LOG_TAG = "BillingManager";

    public final Activity activity;
    public final BillingCallbacks listener;

    /**
     * Set to null by destroy only if the client was ready at that moment; otherwise the old client
     * is kept.
     */
    public BillingClient billingClient;
    /**
     * Becomes true only when setup returns code 0 and false when the service disconnects;
     * executeServiceRequest reads it to choose between running a request now and reconnecting
     * first.
     */
    public boolean connected;
    /**
     * Assigned only inside the code-0 branch of setup, so once set its code is 0;
     * processInventoryResult reuses it as the result handed to onPurchasesUpdated.
     */
    public BillingResult lastBillingResult;
    /**
     * Receives each purchase that handlePurchase sees in purchased state; only
     * processInventoryResult clears it before refilling, and the same list object is passed to
     * onPurchasesUpdated2.
     */
    public final List<Purchase> purchases = new ArrayList<>();

    public interface BillingCallbacks {
        void onBillingReady();
        void onPurchasesUpdated2(int resultCode, List<Purchase> purchases);
        void onPurchaseAcknowledged();
    }

    /**
     * Builds the client with this object as its purchase listener and pending purchases enabled,
     * then connects; nothing is queried until setup succeeds.
     */
    public BillingManager(Activity activity, final BillingCallbacks listener) {
        Log.d(LOG_TAG, "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        BillingClient.Builder builder = BillingClient.newBuilder(this.activity);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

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
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // In the Billing library, response code 0 is OK and 1 is user cancelled; a null list with
        // code 0 falls to the warning branch.
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == 1) {
            Log.i(LOG_TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(LOG_TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
        }

        // Called for every result code, including cancel and errors, and it carries the whole
        // cached list, not just the purchases in this batch.
        listener.onPurchasesUpdated2(result.getResponseCode(), this.purchases);
    }

    /**
     * Start a purchase flow
     */
    public void launchBillingFlow(final SkuDetails params) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(params);
                BillingFlowParams flowParams = builder.build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(itemType);
                // Passes the library's result and list to the caller's listener unchanged.
                billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(result, skuDetailsList);
                    }
                });
            }
        });
    }

    public void destroy() {
        Log.d(LOG_TAG, "Destroying the manager.");

        // The connection is ended only when the client reports ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public final void handlePurchase(Purchase purchase) {

        // State 1 is the library's purchased state; pending or unspecified purchases are neither
        // stored nor acknowledged.
        if (purchase.getPurchaseState() == 1) {
            Log.d(LOG_TAG, "Got a verified purchase: " + purchase);

            purchases.add(purchase);
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgeParams = builder.build();
                // The result arrives later in acknowledgeListener.
                billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
            } else {
                Log.i("MyLog", "purchase with Sku: [" + purchase.getSku() + "] has been already acknowledged");
            }
        }
    }

    public AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.i("MyLog", "AcknowledgePurchaseResponseListener - billingResult.getResponseCode(): " + billingResult.getResponseCode());
            Log.i("MyLog", "AcknowledgePurchaseResponseListener - billingResult.getDebugMessage(): " + billingResult.getDebugMessage());
            // The caller is notified only on code 0; failed acknowledgements are only logged.
            if(billingResult.getResponseCode() == 0) {
                listener.onPurchaseAcknowledged();
            }
        }
    };

    /**
     * onSetupFinished runs only when setup returns code 0; on any other code nothing runs and the
     * connected flag is left as it was.
     */
    public final void startConnection(final Runnable onSetupFinished) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {

                Log.d(LOG_TAG, "Setup finished. Response code: " + result.getResponseCode());

                if (result.getResponseCode() == 0) {
                    connected = true;
                    lastBillingResult = result;
                    if (onSetupFinished != null) {
                        onSetupFinished.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    public final void executeServiceRequest(Runnable runnable) {
        if (connected) {
            // Runs on the caller's thread when already connected. When not connected, it runs
            // later from the setup callback, and only if setup succeeds.
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startConnection(runnable);
        }
    }

    public final void processInventoryResult(Purchase.PurchasesResult inventoryResult) {
        // A bad in-app code ends the update here even if the subscription query succeeded, and the
        // cached purchases list is then left as it was.
        if (billingClient == null || inventoryResult.getResponseCode() != 0) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + inventoryResult.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(LOG_TAG, "Query inventory was successful.");

        // Updating the purchases inventory with new list of purchases
        purchases.clear();
        // Example: two owned items and code 0 from setup give two handlePurchase calls, which
        // rebuild the list, then one onPurchasesUpdated2 call.
        onPurchasesUpdated(lastBillingResult, inventoryResult.getPurchasesList());
    }

    public final void queryPurchases2() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // This in-app result is the one passed on. Subscription purchases are added to its
                // list only when their own query returns 0 and the in-app query gave a list.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
                Log.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well


                if (areSubscriptionsSupported2()) {
                    // Example: 1 in-app purchase plus 2 subscriptions with subscription code 0
                    // leaves 3 purchases in the in-app list.
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases("subs");
                    Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(LOG_TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());

                    if (subscriptionResult.getResponseCode() == 0 && purchasesResult.getPurchasesList() != null) {
                        purchasesResult.getPurchasesList()
                                .addAll(subscriptionResult.getPurchasesList());
                    } else {
                        Log.e(LOG_TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == 0) {
                    Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(LOG_TAG, "queryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }
                // Runs in every branch, so the in-app response code alone decides whether the
                // inventory is applied.
                processInventoryResult(purchasesResult);
            }
        });
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public final boolean areSubscriptionsSupported2() {
        // A response code of 0 means the feature is supported; any other code is logged and
        // treated as unsupported.
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != 0) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }
}
