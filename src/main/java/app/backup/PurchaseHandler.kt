/*
 * Turns billing purchase updates into premium UI changes on MainViewActivity. PurchaseHandler
 * holds one PurchaseUpdateListener, which getPurchaseListener hands to the billing code as its
 * BillingCallbacks. The listener sorts purchases by SKU into two flags, updates the activity and
 * shows dialogs.
 */
package app.backup

import business.card.holder.andreyam.ru.MainViewActivity
import app.billing.BillingManager.BillingCallbacks
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.Purchase

class PurchaseHandler(private val mActivity: MainViewActivity) {
    private val purchaseListener: PurchaseUpdateListener = PurchaseUpdateListener()

    fun getPurchaseListener() = purchaseListener

    inner class PurchaseUpdateListener: BillingCallbacks {
        /**
         * hasSub is set by the two premium SKUs and hasSub1 by the add-on and subscription SKUs;
         * other SKUs set neither. Example: a single emailSiteSku purchase removes the premium item
         * but does not call onFullVersionPurchased.
         */
        override fun onPurchasesUpdated2(responseCode: Int, purchases: List<Purchase>)
        {
            var hasSub = false
            var hasSub1 = false
            if (purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    when (purchase.sku) {
                        AppConstants.premiumSinglePaymentSku,
                        AppConstants.premiumRegionSku -> { hasSub = true }

                        AppConstants.gdriveBackupSku,
                        AppConstants.emailSiteSku,
                        AppConstants.phonesAdvSku,
                        AppConstants.companyTitleAddressSku,
                        AppConstants.premiumSubscr128Sku,
                        AppConstants.premiumSubscr1Sku -> { hasSub1 = true }
                    }
                }
            }
            // Everything below is skipped when activityRef holds no activity or its activity is
            // finishing.
            MainViewActivity.activityRef?.get()?.let {
                if (!it.isFinishing) {
                    if (hasSub || hasSub1) {
                        mActivity.removePremiumItem()
                    }
                    if (hasSub) {
                        // Premium is applied only for hasSub, on top of removePremiumItem.
                        mActivity.onFullVersionPurchased()
                    }
                    // Runs for every update that passes the check, even one with an empty purchase
                    // list, and passes responseCode on.
                    mActivity.showFullVersionDialog(responseCode)
                }
            }
        }

        override fun onBillingReady() {}

        /**
         * Shows the subscription up-to-date message with a single OK button that has no action.
         */
        override fun onPurchaseAcknowledged() {
            val dialog = MaterialDialog(mActivity)
            dialog.title(R.string.app_name, null)
            dialog.message(business.card.holder.andreyam.ru.R.string.subscr_up_to_date, null, null)
            dialog.positiveButton(business.card.holder.andreyam.ru.R.string.ok, null, null)
            dialog.show()
        }
    }
}
