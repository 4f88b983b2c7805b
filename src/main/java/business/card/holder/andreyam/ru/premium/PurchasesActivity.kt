/*
 * Shows a subscription offer and a one-time purchase offer, loads their prices, and starts the
 * purchase flow when the user taps either offer. Control enters through the BillingManager created
 * in onCreate, which reports purchases to onPurchasesUpdated2. The first successful report sets
 * the ownership flags and starts price queries. The shared skuDetailsListener then fills the price
 * labels and the details objects that the click handlers need. Each later report is compared by
 * purchase count with the one before it to detect a new purchase, which unlocks the full version
 * and closes the screen with RESULT_OK.
 */
package business.card.holder.andreyam.ru.premium

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.cardholder.util.CardUtils
import app.cardholder.util.AppConstants as ProductList
import app.billing.BillingManager
import app.imageutil.BaseActivity
import app.imageutil.applyExitTransition
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.mikepenz.iconics.IconicsDrawable
import androidx.core.content.ContextCompat

class PurchasesActivity : BaseActivity(), BillingManager.BillingCallbacks  {
    /**
     * Set from the purchase list in onPurchasesUpdated2 and never cleared; both click handlers
     * check it before deciding to show a dialog.
     */
    private var hasSubscription = false
    private var hasSinglePayment = false
    private var billingHelper: BillingManager? = null
    /**
     * Filled only by skuDetailsListener; while it is null, tapping the subscription offer does
     * nothing.
     */
    private var subsSkuDetails: SkuDetails? = null
    private var singleSkuDetails: SkuDetails? = null
    private var subsPrice = ""
    private var singlePrice = ""
    // index of the latest purchases update, -1 before the first one
    private var updateCount = -1
    /**
     * List size of each purchases update, indexed by updateCount, so that a later update can be
     * compared with the one before it.
     */
    private var purchaseSizes: MutableList<Int> = ArrayList()

    private val skuDetailsListener =
            SkuDetailsResponseListener { result, skuDetailsList ->
                if (result.responseCode == 0 && skuDetailsList != null) {

                    var sku: String
                    var price: String
                    // The same listener serves both the "subs" query and the "inapp" query, so
                    // each item is matched by SKU to decide which label and field it fills.
                    for (skuDetails in skuDetailsList) {
                        sku = skuDetails.sku
                        price = skuDetails.price
                        if (sku == ProductList.premiumSubscr1Sku) {
                            subsSkuDetails = skuDetails
                            subsPrice = price
                            // Only the subscription label gets a string resource appended to the
                            // price; the single-payment label shows the bare price.
                            price = subsPrice + this@PurchasesActivity.getString(2131689918)
                            findViewById<AppCompatTextView>(R.id.tv_premium_subscr_price).text = price
                        }
                        if (sku == ProductList.premiumRegionSku) {
                            singleSkuDetails = skuDetails
                            singlePrice = price
                            findViewById<AppCompatTextView>(R.id.tv_premium_single_payment_price).text = singlePrice
                        }
                    }
                } else {
                    showToast(getString(R.string.subscr_error_msg))
                }

            }

    /**
     * Replaces the subscription price text with a status string and shows a 16dp check icon next
     * to it. It is used in place of the price query when a subscription is already owned.
     */
    private fun showSubscribed() {
        val icon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_check)
        icon.sizeDp(16)
        icon.colorRes(2131099836)
        findViewById<AppCompatTextView>(R.id.tv_premium_subscr_price).text = getString(2131689919)
        findViewById<AppCompatImageView>(R.id.img_premium_subscr_available).setImageDrawable(icon)
        findViewById<AppCompatImageView>(R.id.img_premium_subscr_available).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        applyExitTransition(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492905)

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, 2131099836))
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val subsIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_credit_card_multiple)
        subsIcon.sizeDp(24)
        subsIcon.color(CardUtils.getToolbarColor(this))
        findViewById<ImageView>(R.id.imv_subscr).setImageDrawable(subsIcon)

        val onePayIcon = IconicsDrawable(this, CommunityMaterial.Icon.cmd_credit_card)
        onePayIcon.sizeDp(24)
        onePayIcon.color(CardUtils.getToolbarColor(this))
        findViewById<ImageView>(R.id.imv_one_payment).setImageDrawable(onePayIcon)
        // The activity is passed as the callbacks, so purchase updates arrive in
        // onPurchasesUpdated2. The manager is released in onDestroy.
        billingHelper = BillingManager(this, this )
    }

    override fun onDestroy() {
        super.onDestroy()
        if (billingHelper != null) {
            billingHelper!!.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home goes through onBackPressed so that the exit transition runs; the super call
            // still receives the item.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun premiumOnePayClick(v: View) {
        // A subscriber must confirm in a dialog before the one-time flow starts; everyone else
        // goes straight to the flow. In both cases nothing happens until singleSkuDetails has
        // arrived.
        if (hasSubscription) {
            val dialog = MaterialDialog(this)
            dialog.title(2131689864)
            dialog.message(2131689863, null, null)
            dialog.positiveButton(2131689601, null) {
                if (billingHelper != null && singleSkuDetails != null) {
                    billingHelper!!.launchBillingFlow(singleSkuDetails)
                }
            }
            dialog.show()

        } else {
            if (billingHelper != null && singleSkuDetails != null) {
                billingHelper!!.launchBillingFlow(singleSkuDetails)
            }
        }


    }

    fun premiumSubsClick(v: View) {

        // An existing subscriber only sees an informational dialog; the subscription flow is
        // launched only when none is owned.
        if (hasSubscription) {
            val dialog = MaterialDialog(this)
            dialog.message(2131689914, null, null)
            dialog.positiveButton(2131689601)
            dialog.show()
        } else {
            if (billingHelper != null && subsSkuDetails != null) {
                billingHelper!!.launchBillingFlow(subsSkuDetails)
            }
        }

    }


    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Left empty: the price queries are started from the first purchases update instead.
     */
    override fun onBillingReady() {
    }

    override fun onPurchaseAcknowledged() {
    }

    override fun onPurchasesUpdated2(responseCode: Int, purchases: List<Purchase>) {
        // An error before any successful update shows a toast and is not counted. After the first
        // success, an error report is still recorded along with its list size.
        if (updateCount < 0 && responseCode != 0) {
            showToast(getString(R.string.subscr_error_msg))
            return
        }
        val purchasesSize = purchases.size
        purchaseSizes.add(purchasesSize)
        // Example: a first update with 0 purchases stores [0] with updateCount 0. After a
        // purchase, the next update stores [0, 1] with updateCount 1, and 1 > 0 triggers the
        // success dialog.
        updateCount++

        android.util.Log.i("MyLog", "onPurchasesUpdated : purchasesSize.get(" + updateCount + ") - " + purchaseSizes.get(updateCount))

        if (purchasesSize > 0) {
            // Any matching SKU sets its flag to true and no branch resets it, so ownership seen
            // once stays set for the life of the activity.
            for (purchase in purchases) {
                val product = purchase.sku
                if (product == ProductList.premiumSinglePaymentSku) {
                    hasSinglePayment = true
                } else if (product == ProductList.premiumRegionSku) {
                    hasSinglePayment = true
                } else if (product == ProductList.gdriveBackupSku) {
                    hasSubscription = true
                } else if (product == ProductList.emailSiteSku) {
                    hasSubscription = true
                } else if (product == ProductList.phonesAdvSku) {
                    hasSubscription = true
                } else if (product == ProductList.companyTitleAddressSku) {
                    hasSubscription = true
                } else if (product == ProductList.premiumSubscr128Sku) {
                    hasSubscription = true
                } else if (product == ProductList.premiumSubscr1Sku) {
                    hasSubscription = true
                }
            }
        }
        android.util.Log.i("MyLog", "onPurchasesUpdated : isSingle - $hasSinglePayment")
        android.util.Log.i("MyLog", "onPurchasesUpdated : isSubs - $hasSubscription")

        // Only the first counted update queries prices. skuList is cleared after the "subs" query
        // so that the "inapp" query asks only for premiumRegionSku.
        if (updateCount == 0) {
            val skuList = ArrayList<String>()
            if (!hasSubscription) {
                skuList.add(ProductList.premiumSubscr1Sku)
                if (billingHelper != null) {
                    billingHelper!!.querySkuDetailsAsync("subs", skuList, skuDetailsListener)
                }
                skuList.clear()
            } else {
                // When a subscription is owned, its price is not queried and the owned status is
                // shown instead.
                showSubscribed()
            }
            skuList.add(ProductList.premiumRegionSku)
            if (billingHelper != null) {
                billingHelper!!.querySkuDetailsAsync("inapp", skuList, skuDetailsListener)
            }
        }

        if (updateCount > 0) {
            // a new purchase appeared since the previous update
            if (purchaseSizes[updateCount] > purchaseSizes[updateCount - 1]) {
                if (hasSinglePayment || hasSubscription) {
                    // Sets the shared fullVersion flag on MainViewActivity when either kind of
                    // purchase is owned.
                    MainViewActivity.fullVersion = true
                }
                if (hasSubscription) {
                    showSubscribed()
                }
                val dialog = MaterialDialog(this)
                dialog.title(2131689866)
                dialog.message(2131689865, null, null)
                dialog.positiveButton(2131689601, null) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                // The dialog cannot be dismissed without its button, so this path always ends with
                // setResult(RESULT_OK) and finish.
                dialog.cancelable(false)
                dialog.cancelOnTouchOutside(false)
                dialog.show()
            }
        }
    }
}
