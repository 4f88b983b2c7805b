/*
 * Builds an about screen. onCreate tints each row icon with the toolbar color, fills the version
 * line, and wires rows to mail, a forum page, a Telegram channel, the store page, a share sheet,
 * and the agreement and policy pages. Most rows start an ACTION_VIEW intent, while the share row
 * starts ACTION_SEND through a chooser. The only shared state is appName, set in onCreate and read
 * by the mail and share subjects. Companion functions take an activity and forward to its private
 * members, and both the up arrow and back go through onBackPressed so the exit transition runs.
 */
package business.card.holder.andreyam.ru

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.imageutil.BaseActivity
import app.imageutil.applyExitTransition

import business.card.holder.andreyam.ru.premium.PurchasesActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.iconics.IconicsDrawable

import java.util.Locale

class AboutAppActivity : BaseActivity() {

    /**
     * Filled from resources in onCreate; until then it keeps its initial value, which openMailApp
     * and getAppName would use if called earlier.
     */
    private var appName: String = ""

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(getAppBarColor())

        // The mail and share handlers read this at click time, not when they are registered.
        appName = resources.getString(R.string.app_name)

        val imgVersionInfo = findViewById<ImageView>(R.id.imgVersionInfo)
        val infoIcon = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_information_outline)
        infoIcon.sizeDp(24)
        infoIcon.color(CardUtils.getToolbarColor(this))
        imgVersionInfo.setImageDrawable(infoIcon)

        // If the package lookup throws, the stack trace is printed and the version text starts
        // empty.
        var versionName = try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
      // Only builds without the full version get the counter suffix and a clickable version row;
      // with the full version the row gets no click listener.
      if (!MainViewActivity.fullVersion)
      {
          val licenseType = getString(R.string.license_type_standard)
          // The counter is cardCount minus countAllCards, over a fixed 20; for example version
          // 2.1, cardCount 25 and 10 stored cards give "2.1 - <standard label> 15 / 20".
          versionName += " - $licenseType ${MainViewActivity.cardCount - CardsDao(this, "").countAllCards()} / 20"

          findViewById<FrameLayout>(R.id.versionInfo).setOnClickListener {
              // The limit dialog's negative button opens PurchasesActivity and finishes this
              // screen, so backing out of purchases does not return here.
              val dialog = MainViewActivity.createLimitDialog(this)
              dialog.negativeButton {
                  startActivity(Intent(this, PurchasesActivity::class.java))
                  finish()
              }
              dialog.show()
          }
      }
        findViewById<TextView>(R.id.tvVersionInfo).text = versionName

        val imgEmail = findViewById<ImageView>(R.id.imgEmail)
        val email = IconicsDrawable(this, CommunityMaterial.Icon.cmd_bug)
        email.sizeDp(24)
        email.color(CardUtils.getToolbarColor(this))
        imgEmail.setImageDrawable(email)

        val imgForum = findViewById<ImageView>(R.id.imgForum)
        val forum = IconicsDrawable(this, CommunityMaterial.Icon.cmd_forum)
        forum.sizeDp(24)
        forum.color(CardUtils.getToolbarColor(this))
        imgForum.setImageDrawable(forum)

        val imgTelegram = findViewById<ImageView>(R.id.imgTelegram)
        val telegram = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_telegram)
        telegram.sizeDp(24)
        telegram.color(CardUtils.getToolbarColor(this))
        imgTelegram.setImageDrawable(telegram)

        findViewById<FrameLayout>(R.id.supportEmail).setOnClickListener { sendSupportEmail(this) }

        findViewById<FrameLayout>(R.id.supportForum).setOnClickListener{
            val supportIntent = Intent(Intent.ACTION_VIEW)
            supportIntent.data = Uri.parse("https://forum.example/support")
            startActivity(supportIntent)
        }

        // The channel is opened only when a Telegram client is installed
        findViewById<FrameLayout>(R.id.supportTelegram).setOnClickListener {
            // Either of two client packages counts as installed, and the check runs on every tap,
            // so a client installed while the screen is open is seen on the next tap.
            val isSupportTelegramInstalled = (isAppInstalled(this, this,"org.telegram.messenger") ||
                                              isAppInstalled(this, this,"org.thunderdog.challegram"))
            if (isSupportTelegramInstalled)
            {
                val supportIntent = Intent(Intent.ACTION_VIEW)
                // Only a default language of exactly "ru" picks the Russian channel; any other
                // language, such as "uk" or "en", gets the other link.
                val channelLink   = if (Locale.getDefault().language == "ru")
                    "https://t.me/ExampleSupportRu"
                else
                    "https://t.me/ExampleSupport"

                supportIntent.data = Uri.parse(channelLink)
                startActivity(supportIntent)
            }
            else
            {
                // When neither package is found, no intent is started; a dialog with a single OK
                // button is shown instead.
                val dialog = MaterialDialog(this)
                dialog.message(R.string.telegram_not_installed)
                  .negativeButton(R.string.ok)
                  .show()
            }
        }

        val imgMarket = findViewById<ImageView>(R.id.imgMarket)
        val market = IconicsDrawable(this, CommunityMaterial.Icon.cmd_google_play)
        market.sizeDp(24)
        market.color(CardUtils.getToolbarColor(this))
        imgMarket.setImageDrawable(market)

        val imgMarketShare = findViewById<ImageView>(R.id.imgMarketShare)
        val marketShare = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_share_variant)
        marketShare.sizeDp(24)
        marketShare.color(CardUtils.getToolbarColor(this))
        imgMarketShare.setImageDrawable(marketShare)

        findViewById<FrameLayout>(R.id.marketResp).setOnClickListener {
            val supportIntent = Intent(Intent.ACTION_VIEW)
            supportIntent.data = Uri.parse("market://details?id=com.example.app")
            // Without a store app, a toast tells so, as for mail.
            try {
                startActivity(supportIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, resources.getString(R.string.no_market_client), Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<FrameLayout>(R.id.marketShare).setOnClickListener {
            // The chooser lists apps that accept plain text; the subject is appName and the body
            // is the store page link.
            val marketSharingIntent = Intent(Intent.ACTION_SEND)
            marketSharingIntent.type = "text/plain"
            val shareBody = "https://play.google.com/store/apps/details?id=com.example.app"
            marketSharingIntent.putExtra(Intent.EXTRA_SUBJECT, appName)
            marketSharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(marketSharingIntent, resources.getString(R.string.share_using)))
        }

        val imgUserAgreement = findViewById<ImageView>(R.id.imgUserAgreement)
        val userAgreement = IconicsDrawable(this, CommunityMaterial.Icon.cmd_format_list_bulleted)
        userAgreement.sizeDp(24)
        userAgreement.color(CardUtils.getToolbarColor(this))
        imgUserAgreement.setImageDrawable(userAgreement)

        val imgPrivacyPolicy = findViewById<ImageView>(R.id.imgPrivacyPolicy)
        val privacyPolicy = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_lock)
        privacyPolicy.sizeDp(24)
        privacyPolicy.color(CardUtils.getToolbarColor(this))
        imgPrivacyPolicy.setImageDrawable(privacyPolicy)

        // This one drawable object is set on both link ImageViews below, with 4 dp padding inside
        // its 24 dp size.
        val openLink = IconicsDrawable(this, CommunityMaterial.Icon2.cmd_open_in_app)
        openLink.sizeDp(24)
        openLink.paddingDp(4)
        openLink.color(CardUtils.getToolbarColor(this))

        val imgUserAgreementLink = findViewById<ImageView>(R.id.imgUserAgreementLink)
        imgUserAgreementLink.setImageDrawable(openLink)
        val imgPrivacyPolicyLink = findViewById<ImageView>(R.id.imgPrivacyPolicyLink)
        imgPrivacyPolicyLink.setImageDrawable(openLink)
    }

    /**
     * Builds a mailto URI with appName as subject and the support address as recipient. If a mail
     * app takes it, this activity finishes; if none exists, startActivity throws before finish, so
     * the screen stays and a toast is shown.
     */
    private fun openMailApp() {
        val sendTo = "mailto:?subject=$appName&body=&to=support@mail.example"
        try
        {
            val supportIntent = Intent(Intent.ACTION_VIEW)
            supportIntent.data = Uri.parse(sendTo)
            startActivity(supportIntent)
            finish()
        }
        catch (e: ActivityNotFoundException)
        {
            Toast.makeText(this, resources.getString(R.string.no_mail_client), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The View argument is not read; the page depends only on whether the default locale language
     * is "ru".
     */
    fun openUserAgreement(v: View){
        val userAgreement =
            if(Locale.getDefault().language == "ru")
                "https://sites.google.com/view/example-agreement-ru/главная"
             else
                "https://sites.google.com/view/example-agreement-en/главная"

        val policyIntent = android.content.Intent(android.content.Intent.ACTION_VIEW)
        policyIntent.data = Uri.parse(userAgreement)
        startActivity(policyIntent)
    }

    /**
     * Same locale rule as openUserAgreement, but for the policy pages; the View is ignored.
     */
    fun openPrivacyPolicy(v: View){

        val policyLink =
            if(Locale.getDefault().language == "ru")
                "https://sites.google.com/view/example-privacy-ru/главная"
            else
                "https://sites.google.com/view/example-privacy-en/главная"

        val policyIntent = android.content.Intent(android.content.Intent.ACTION_VIEW)
        policyIntent.data = Uri.parse(policyLink)
        startActivity(policyIntent)
    }

    /**
     * A normal return from getPackageInfo means installed and NameNotFoundException means not
     * installed; any other exception is not caught here.
     */
    private fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        return try {
            ctx.packageManager.getPackageInfo(packageName, 1)
            true
        }catch (e: PackageManager.NameNotFoundException)
        {
            false
        }
    }

    /**
     * Each function takes an activity instance and forwards to its private member, so openMailApp,
     * appName and isPackageInstalled can be reached through the class.
     */
    companion object
    {
        fun sendSupportEmail(ctx: AboutAppActivity) = ctx.openMailApp()
        fun getAppName(ctx: AboutAppActivity) = ctx.appName
        // The context supplies the package manager and the activity is only the receiver, so both
        // may be the same object, as in the Telegram check.
        fun isAppInstalled(activity: AboutAppActivity, context: Context, pkg: String) = activity.isPackageInstalled(context, pkg)
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        val id = item.itemId
        // The up arrow is routed to onBackPressed so it gets the same exit transition as the back
        // key; the super result is still returned.
        if(id == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super.onBackPressed runs first, then applyExitTransition is applied to this activity.
        super.onBackPressed()
        applyExitTransition(this)
    }
}
