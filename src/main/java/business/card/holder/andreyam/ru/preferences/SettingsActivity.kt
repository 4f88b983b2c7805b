/*
 * Hosts the settings fragment and keeps a weak reference to the running screen in its companion so
 * other screens can finish it. Leaving through back or the home arrow starts SettingsUploadService
 * and returns RESULT_OK.
 */
package business.card.holder.andreyam.ru.preferences

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.imageutil.BaseActivity
import app.imageutil.applyExitTransition
import app.settings.SettingsFragment
import business.card.holder.andreyam.ru.R
import business.card.holder.andreyam.ru.async.SettingsUploadService
import java.lang.ref.WeakReference

class SettingsActivity : BaseActivity() {

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it; the upload service starts on every exit this way.
        setResult(Activity.RESULT_OK)
        this.startService(Intent(this, SettingsUploadService::class.java))
        super.onBackPressed()
        applyExitTransition(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setings)

        // Reassigned on each creation; the weak reference does not keep a finished screen in
        // memory.
        instance =  WeakReference<SettingsActivity>(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Because the colour is applied and the fragment replaced in onResume, each return to this
        // screen picks up the current colour and builds a new SettingsFragment.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(this.getAppBarColor())

        this.setTitle(this.getString(R.string.settings))
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.containerSettings, SettingsFragment())
        transaction.commit()

    }

    companion object {
        /**
         * Stays null until the first onCreate; nothing here clears it.
         */
        var instance: WeakReference<SettingsActivity>? = null
    }
}
