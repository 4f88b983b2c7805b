/*
 * Decides at start-up whether to show the first-run screen. When the "launch_counter" preference
 * is missing, it shows the launch layout with the tutorial fragment. If the work database's main
 * table is also empty, it seeds categories with CategoryInsertTask and then creates a demo card on
 * a background thread. Otherwise it goes straight to MainViewActivity. The demo image is
 * downloaded into the external files folder, where EditCardActivity's demo branch loads it.
 */
package business.card.holder.andreyam.ru

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.BaseColumns
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import app.cardholder.task.CategoryInsertTask
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.database.CardDatabaseHelper
import app.model.SearchCard
import app.tutorial.CustomTutorialFragment

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.mikepenz.iconics.context.IconicsContextWrapper

import kotlinx.android.synthetic.main.activity_launch.*

import java.io.File
import java.util.Locale

class LaunchActivity : AppCompatActivity(), CustomTutorialFragment.OnButtonClick {

    private var introFragment: CustomTutorialFragment? = null

    /**
     * Removes the tutorial fragment when its button is pressed.
     */
    override fun onButtonClick() {
        if (introFragment != null) {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.remove(introFragment!!)
            transaction.commit()
        }
    }

    /**
     * The elevation change gives press feedback; the activity finishes before starting the main
     * screen, so Back does not return here.
     */
    fun beginClick(v: View) {
        btnStartWrap.elevation = 1f
        finish()
        startActivity(Intent(this, MainViewActivity::class.java))
    }

    /**
     * Works like beginClick, but sets "SignInRequest" to true for MainViewActivity.
     */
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
        // The default is -1, so a missing value means first launch; any stored value skips to the
        // main screen.
        val launchCounter = prefs.getInt("launch_counter", -1)
        if(launchCounter == -1){
            initFirstLaunch()
        } else {
            startActivity(Intent(this, MainViewActivity::class.java))
            finish()
        }
    }

    private fun initFirstLaunch(){
        setContentView(R.layout.activity_launch)
        introFragment = CustomTutorialFragment()

        textView5.movementMethod = LinkMovementMethod.getInstance()
        textView5.text = Html.fromHtml(getString(R.string.fragment_5_body_text))


        showIntroFragment()

        val workDatabaseHelper = CardDatabaseHelper(
                this,
                AppConstants.workDbName,
                5)

        val db = workDatabaseHelper.readableDatabase
        val cursor = db.query("Table_Main",
                arrayOf(BaseColumns._ID), null, null, null, null, null)
        // A non-empty main table means the data already exists, so seeding is skipped and the
        // database is closed.
        if(cursor.count != 0) {
            cursor.close()
            db.close()
            return
        } else {
            cursor.close()
        }
        val personalDatabaseHelper = CardDatabaseHelper(
                this,
                AppConstants.personalDbName,
                5)

        // Four labels and their matching hints, passed with both database helpers to
        // CategoryInsertTask.
        val labels = arrayOf(getString(R.string.demo_mobile), resources.getString(R.string.demo_work), resources.getString(R.string.demo_home), resources.getString(R.string.demo_other))
        val hints = arrayOf(resources.getString(R.string.ph_mobile), resources.getString(R.string.ph_work), resources.getString(R.string.ph_home), resources.getString(R.string.ph_other))

        val dbTask = CategoryInsertTask()
        // The demo card is inserted only after the category task reports it has finished, on a
        // separate thread.
        dbTask.listener = object : CategoryInsertTask.TaskFinishedListener {
            override fun onTaskFinished() {
                Thread(Runnable { createDemoCard() }).start()
            }
        }
        dbTask.execute(
                workDatabaseHelper,
                personalDatabaseHelper,
                labels,
                hints)
    }

    private fun showIntroFragment() {
        if (introFragment != null) {
            val fm = supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.fragment_container, introFragment!!)
            transaction.commit()
        }
    }

    /**
     * Picks the image language (Russian, Spanish, Ukrainian, otherwise English), starts the
     * download, and inserts the same demo card into both databases without waiting for it.
     */
    private fun createDemoCard() {
        val storageRoot = FirebaseStorage.getInstance().reference
        val locale = Locale.getDefault()
        // Demo card image is stored per language, English being the fallback
        var cachedLang = "en"
        when (locale.language) {
            "ru" -> cachedLang = "ru"
            "es" -> cachedLang = "es"
            "uk" -> cachedLang = "uk"
        }
        val fileRef = storageRoot.child("01_init/demo/"+cachedLang+"/demo_card.png")
        val externalFile = getExternalFilesDir(null)
        val externalPath = externalFile?.path
        // Without external storage the image is skipped, but the card is still inserted.
        if (externalPath != null) {
            val demoImageFile = File(externalPath+"/demo_card.jpg")
            val getDemoFileTask = fileRef.getFile(demoImageFile)
            getDemoFileTask.addOnSuccessListener(OnSuccessDemo)
            getDemoFileTask.addOnFailureListener(OnFailureDemo)
        }

        // SearchCard fields are set by the column CardsDao stores them in (see its cardFromCursor).
        val card = SearchCard()
        card.name = getString(R.string.demo_text)
        card.rank = 1
        card.groupId = Integer.parseInt(AppConstants.defaultCategoryId)
        card.organization = getString(R.string.demo_num) + "1"
        card.officePosition = getString(R.string.demo_num) + "2"
        card.address = getString(R.string.demo_email)
        card.note = CardUtils.encryptField(getString(R.string.demo_card_phone_two))
        card.fax = CardUtils.encryptField(getString(R.string.demo_card_email))
        card.phone = CardUtils.encryptField(getString(R.string.demo_card_site))
        card.mobile = CardUtils.encryptField(getString(R.string.demo_card_company))
        card.website = CardUtils.encryptField(getString(R.string.demo_card_title))
        card.tag = CardUtils.encryptField(getString(R.string.demo_card_address))
        val db = CardsDao(this, AppConstants.workDbName)
        db.insertCard(card)
        val frontHelper = CardsDao(
                this,
                AppConstants.personalDbName)
        frontHelper.insertCard(card)
    }

    /**
     * The download listeners only log the outcome.
     */
    object OnSuccessDemo: OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot) {
            Log.i("MyLog", "getDemoFile - OnSuccessListener")
        }
    }
    object OnFailureDemo: OnFailureListener {
        override fun onFailure(exception: Exception) {
            Log.i("MyLog", "OnFailureListener  : msg - ${exception.message}")
        }
    }

    /**
     * Wrapping the base context lets Iconics resolve icon glyphs in this activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase))
    }

}
