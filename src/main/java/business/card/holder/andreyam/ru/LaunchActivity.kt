package business.card.holder.andreyam.ru

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.BaseColumns
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View

import com.cardholder.app.core.common.Constants
import com.cardholder.app.core.common.Utils
import com.cardholder.app.core.common.db.CardsDatabaseHelper
import com.cardholder.app.core.common.db.dao.CardDao
import com.cardholder.app.core.common.db.model.Card
import com.cardholder.app.core.common.service.DatabaseInitTask

import d.g.b.s.f_2
import d.h.c.c.c_2

import kotlinx.android.synthetic.main.activity_launch.*

import java.io.File
import java.util.Locale

/**
 * On first launch this shows the intro and seeds the databases. Otherwise it forwards straight to
 * the main screen.
 */
class LaunchActivity : b.b.a.e_2(), d.b.a.a_2.a_3 {

    private var introFragment: d.b.a.a_2? = null

    override fun d() {
        if (introFragment != null) {
            val fm = supportFragmentManager
            val transaction = fm.a()
            transaction.c(introFragment!!)
            transaction.a()
        }
    }

    fun beginClick(v: View) {
        btnStartWrap.elevation = 1f
        // This activity finishes before the main screen starts. The sign-in path only adds the
        // "SignInRequest" extra.
        finish()
        startActivity(Intent(this, MainViewActivity::class.java))
    }

    fun signInClick(v: View) {
        btnSignInWrap.elevation = 1f
        finish()
        val i = Intent(this, MainViewActivity::class.java)
        i.putExtra("SignInRequest", true)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences(
                "app_preferences",
                Context.MODE_PRIVATE)
        val firstLaunch_Cut = prefs.getInt("launch_counter", -1)
        // -1 is the default for an absent "launch_counter" key, so the intro appears only when no
        // value was ever stored.
        if(firstLaunch_Cut == -1){
            initFirstLaunch()
        } else {
            startActivity(Intent(this, MainViewActivity::class.java))
            finish()
        }
    }

    private fun initFirstLaunch(){
        setContentView(R.layout.activity_launch)
        introFragment = d.b.a.a_2()

        textView5.movementMethod = LinkMovementMethod.getInstance()
        textView5.text = Html.fromHtml(getString(R.string.fragment_5_body_text))


        showIntroFragment()

        // Both helpers are opened with version 5 for the cards and front databases.
        val usersCardsDatabaseHelper = CardsDatabaseHelper(
                this,
                Constants.AppConstants.getCardsDatabaseName(),
                5)

        val db = usersCardsDatabaseHelper.readableDatabase
        val cursor = db.query("Table_Main",
                arrayOf(BaseColumns._ID), null, null, null, null, null)
        // If the main table already has rows, seeding is skipped so the demo card is not added
        // twice.
        if(cursor.count != 0) {
            cursor.close()
            db.close()
            return
        } else {
            cursor.close()
        }
        val frontDatabaseHelper = CardsDatabaseHelper(
                this,
                Constants.AppConstants.getFrontDatabaseName(),
                5)

        val labels = arrayOf(getString(R.string.demo_mobile), resources.getString(R.string.demo_work), resources.getString(R.string.demo_home), resources.getString(R.string.demo_other))
        val hints = arrayOf(resources.getString(R.string.ph_mobile), resources.getString(R.string.ph_work), resources.getString(R.string.ph_home), resources.getString(R.string.ph_other))

        val dbTask = DatabaseInitTask()
        dbTask.setListener(object : DatabaseInitTask.Listener {
            override fun onComplete() {
                // The demo card is written only after database initialisation completes, and on
                // its own thread to keep the inserts off the main thread.
                Thread(Runnable { createDemoCard() }).start()
            }
        })
        dbTask.execute(
                usersCardsDatabaseHelper,
                frontDatabaseHelper,
                labels,
                hints)
    }

    private fun showIntroFragment() {
        if (introFragment != null) {
            val fm = supportFragmentManager
            val transaction = fm.a()
            transaction.b(R.id.fragment_container, introFragment!!)
            transaction.a()
        }
    }

    private fun createDemoCard() {
        val cRef = f_2.h().g()
        val locale = Locale.getDefault()
        // Demo card image is stored per language, English being the fallback
        var cachedLang = "en"
        when (locale.language) {
            "ru" -> cachedLang = "ru"
            "es" -> cachedLang = "es"
            "uk" -> cachedLang = "uk"
        }
        val fileRef = cRef.a("01_init/demo/"+cachedLang+"/demo_card.png")
        val externalFile = getExternalFilesDir(null)
        val externalPath = externalFile?.path
        // The image download is skipped when external storage is unavailable, but the demo card is
        // still inserted.
        if (externalPath != null) {
            val ef = File(externalPath+"/demo_card.jpg")
            val getDemoFileTask = fileRef.a(ef)
            getDemoFileTask.a_6(OnSuccessDemo)
            getDemoFileTask.a_8(OnFailureDemo)
        }

        val card = Card()
        card.setText(getString(R.string.demo_text))
        card.setType(1)
        // This throws NumberFormatException if the default category id is not numeric.
        card.setCategoryId(Integer.parseInt(Constants.AppConstants.getDefaultCategoryId()))
        card.setNumberOne(getString(R.string.demo_num) + "1")
        card.setNumberTwo(getString(R.string.demo_num) + "2")
        card.setContactEmail(getString(R.string.demo_email))
        card.setPhoneTwo(Utils.formatValue(getString(R.string.demo_card_phone_two)))
        card.setEmail(Utils.formatValue(getString(R.string.demo_card_email)))
        card.setSite(Utils.formatValue(getString(R.string.demo_card_site)))
        card.setCompany(Utils.formatValue(getString(R.string.demo_card_company)))
        card.setTitle(Utils.formatValue(getString(R.string.demo_card_title)))
        card.setAddress(Utils.formatValue(getString(R.string.demo_card_address)))
        // The same card is added to both the cards database and the front database.
        val db = CardDao(this, Constants.AppConstants.getCardsDatabaseName())
        db.addCard(card)
        val frontHelper = CardDao(
                this,
                Constants.AppConstants.getFrontDatabaseName())
        frontHelper.addCard(card)
    }

    object OnSuccessDemo: d.g.a.a.j.g_2<d.g.b.s.e_2.a_2> {
        override fun a(taskSnapshot: d.g.b.s.e_2.a_2) {
            Log.i("MyLog", "getDemoFile - OnSuccessListener")
        }
    }
    object OnFailureDemo: d.g.a.a.j.f_2 {
        override fun onFailure(exception: Exception) {
            Log.i("MyLog", "OnFailureListener  : msg - ${exception.message}")
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(c_2.a(newBase))
    }

}
