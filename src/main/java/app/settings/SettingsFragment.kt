/*
 * Builds the settings screen from XML, fills the default-tab list with the group names, and binds
 * the summaries of several preferences to their values. It hides the cloud sync entries unless the
 * app preferences flag userBucketExist equals 1. Clicks on a few keys open editor activities with
 * the user's chosen transition, or restart the app after a theme change; other clicks go to the
 * default handling. Summaries are kept current by one shared listener object that each bound
 * preference reports to.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import business.card.holder.andreyam.ru.preferences.CategoryEditorActivity
import business.card.holder.andreyam.ru.preferences.OfflineModeActivity
import business.card.holder.andreyam.ru.preferences.TagsEditorActivity

@Suppress("DEPRECATION")
class SettingsFragment : PreferenceFragmentCompat() {


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_sync, rootKey)
        val screen = preferenceManager.createPreferenceScreen(activity)
        preferenceScreen = screen
        addPreferencesFromResource(R.xml.preferences_sync)
        val defaultMainFragmentStartupKey = getString(R.string.key_default_main_tab)
        val defaultMainFragmentPreference = findPreference<androidx.preference.ListPreference>(defaultMainFragmentStartupKey)

        // Only the display labels are replaced, in the order first tab, group 0, group 1; the
        // stored entry values stay as defined in the XML, so their count and order must match
        // these labels.
        val tabs = arrayOf<CharSequence>(getString(R.string.pref_first_tab_entry), MainViewActivity.groupName(activity!!, 0), MainViewActivity.groupName(activity!!, 1))
        defaultMainFragmentPreference?.entries = tabs

        bindPreference(findPreference(getString(R.string.key_list_screen_buttons)))
        bindPreference(findPreference(getString(R.string.key_card_layout)))
        bindPreference(findPreference(getString(R.string.key_img_quality_explanation)))
        bindPreference(findPreference(getString(R.string.key_default_main_tab)))
        bindPreference(findPreference(getString(R.string.key_night_mode_auto)))
        bindPreference(findPreference(getString(R.string.key_card_style)))
        bindPreference(findPreference(getString(R.string.key_card_view_transition)))

        val pref = findPreference<Preference>(getString(R.string.key_cloud_sync_settings))
        val sharedPrefApp = activity?.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        // Defaults to 0 when unset; any value other than 1 removes both the cloud sync entry and
        // the sync type category from the screen.
        val userBucketExist = sharedPrefApp?.getInt("userBucketExist", 0)
        @Suppress("KotlinConstantConditions")
        if (userBucketExist==null||userBucketExist != 1) {
            pref?.let { screen.removePreference(it) }
            findPreference<PreferenceCategory>(getString(R.string.key_sync_type))?.let { screen.removePreference(it) }
        }
        else {
            // With sync available, the summary tells whether offline mode is on, read from the
            // same app preferences file.
            if (sharedPrefApp!!.getBoolean("offlineMode",false)) {
                pref?.summary = getString(R.string.pref_offline_tag)
            }
            else pref?.summary = getString(R.string.pref_default_cloud_sync_summary)
        }

    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key==getString(R.string.key_day_night_mode)) {
            // The restart runs 300 ms later through a handler on the current thread's looper, not
            // inside the click callback itself.
            Handler().postDelayed({ restartApp() }, 300)
        }
        else if (preference.key==getString(R.string.key_rename_tags)){
            startActivity(Intent(activity,TagsEditorActivity::class.java))
            applyTransitionAnimation()
        }
        else if (preference.key==getString(R.string.key_list_card_fields_editor)){
            startActivity(Intent(activity,CategoryEditorActivity::class.java))
            applyTransitionAnimation()
        }
        else if (preference.key==getString(R.string.key_cloud_sync_settings)) {
            startActivity(Intent(activity, OfflineModeActivity::class.java))
            applyTransitionAnimation()
        }
        else {
            return super.onPreferenceTreeClick(preference)
        }
        // Returning true marks the click as handled, so the default processing is skipped.
        return true
    }

    private fun restartApp() {
        // The launch intent for this package is started on a new task with clear-top, after the
        // main activity held by activityRef and this fragment's activity are finished; the fixed
        // package name is used only when the activity or its base context is null.
        val intent= activity?.baseContext?.packageManager?.getLaunchIntentForPackage(activity?.baseContext?.packageName ?: "business.card.holder.example")
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        try{
            // activityRef may be empty; any exception from finishing it is printed, and the
            // restart continues.
            MainViewActivity.activityRef?.get()?.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        activity?.finish()
        intent?.let { startActivity(it) }
    }

    private fun applyTransitionAnimation() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // Same string mapping as the activity transition helpers: "0", "1", or anything else,
        // including the default "2".
        val transitionMode = sharedPref.getString(getString(R.string.key_card_view_transition), "2")
        val transitionAnim: Pair<Int,Int> =when(transitionMode) {
            "0" -> Pair(R.anim.ascend_long,R.anim.descend_long)
            "1" -> Pair(R.anim.xml_appear_long,R.anim.xml_fade_exit_long)
            else -> Pair(R.anim.slide_in_up,R.anim.fade_out)
        }
        activity?.overridePendingTransition(transitionAnim.first,transitionAnim.second)
    }

    private object SummaryChangeListener : Preference.OnPreferenceChangeListener {

        override fun onPreferenceChange(preference: Preference, value: Any): Boolean {

            val stringValue = value.toString()

            if (preference is androidx.preference.ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index = preference.findIndexOfValue(stringValue)

                // Set the summary to reflect the new value.
                if (preference.getKey() == "key_img_quality") {
                    // For key_img_quality, the raw value becomes the summary when it is among the
                    // entry values; other list preferences show the matching entry label, and an
                    // unknown value clears the summary.
                    preference.setSummary(if (index < 0) null else stringValue)
                } else {
                    preference.setSummary(if (index >= 0) preference.entries[index] else null)
                }

            } else {
                // For other preferences, set the summary to the value's
                // simple string representation.
                preference.summary = stringValue
            }
            // Always true, so every change is accepted and saved.
            return true
        }
    }

    companion object {

        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        private val summaryListener: Preference.OnPreferenceChangeListener = SummaryChangeListener

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.

         */
        fun bindPreference(preference: Preference?) {
            // A null result from a missing key is skipped silently.
            if (preference == null) return
            // Replaces any earlier change listener. When nothing is stored, the immediate update
            // passes an empty string, which clears a list summary unless an entry value is empty
            // and leaves other summaries blank.
            preference.onPreferenceChangeListener = summaryListener

            // Trigger the listener immediately with the preference's
            // current value.
            summaryListener.onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.context).all[preference.key] ?: "")
        }
    }

}
