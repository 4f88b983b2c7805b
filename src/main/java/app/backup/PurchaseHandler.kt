package app.backup

import business.card.holder.andreyam.ru.MainViewActivity
import app.billing.BillingManager.BillingCallbacks
import app.cardholder.util.AppConstants
import me.pqpo.smartcropperlib.R

class PurchaseHandler(private val mActivity: MainViewActivity) {
    private val purchaseListener: PurchaseUpdateListener = PurchaseUpdateListener()

    fun getPurchaseListener() = purchaseListener

    inner class PurchaseUpdateListener: BillingCallbacks {
        override fun onPurchasesUpdated2(responseCode: Int, purchases: List<d.c.a.a.i_2>)
        {
            var hasSub = false
            var hasSub1 = false
            if (purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    // SKUs not listed are ignored. Only the two premium SKUs set hasSub. Every
                    // other listed SKU sets hasSub1 only.
                    when (purchase.e()) {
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
            // Nothing is applied or reported when the activity reference is gone or the activity
            // is finishing.
            MainViewActivity.reference?.get()?.let {
                if (!it.isFinishing) {
                    if (hasSub || hasSub1) {
                        mActivity.applyPurchases()
                    }
                    if (hasSub) {
                        // Premium is applied only for hasSub, on top of applyPurchases.
                        mActivity.applyPremium()
                    }
                    // Called even when the list is empty, so the activity always receives the
                    // response code.
                    mActivity.onPurchasesQueried(responseCode)
                }
            }
        }

        override fun onBillingReady() {}

        override fun onPurchaseAcknowledged() {
            // Shown every time a purchase acknowledgement arrives.
            val dialog = d.a.a.d_2(mActivity)
            dialog.a(R.string.app_name, null)
            dialog.a(business.card.holder.andreyam.ru.R.string.subscr_up_to_date, null, null)
            dialog.c(business.card.holder.andreyam.ru.R.string.ok, null, null)
            dialog.show()
        }
    }
}
