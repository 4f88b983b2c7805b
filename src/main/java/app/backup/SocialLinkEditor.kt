/*
 * Shows editable social network links in a RecyclerView and gathers the non-empty ones back as
 * SocialLinks. On construction, a background thread picks the database from the saved group id: 0
 * selects the work database, and any other value or a missing key selects the personal one. It
 * reads the social network list into accounts. If that read is empty or the first address contains
 * 'h', it rebuilds the table and reads again.
 */
package app.backup

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.cards.dao.CardsDao
import app.model2.SNData as SocialData
import app.model2.SNLinks as SocialLinks
import business.card.items.LinkEditItem
import androidx.appcompat.app.AppCompatActivity
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import business.card.holder.andreyam.ru.R

/**
 * List of social network links to edit
 */
class SocialLinkEditor(mActivity: AppCompatActivity) {

    private val activity: AppCompatActivity = mActivity
    private var adapter: FastItemAdapter<LinkEditItem>? = FastItemAdapter()

    @Volatile
    var accounts: ArrayList<SocialData>
    val tags: ArrayList<SocialLinks>

    init {
        val snList = mActivity.findViewById<RecyclerView>(R.id.rvSocial)
        snList.layoutManager = LinearLayoutManager(snList.context)
        snList.adapter = adapter
        accounts = ArrayList()
        tags = ArrayList()
        Thread {
            val sharedPrefs = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
            val groupId = sharedPrefs.getInt(AppConstants.groupIdKey, 1) // Load saved value
            val dbname = when( groupId) {
                0 -> AppConstants.workDbName
                else -> AppConstants.personalDbName
            }
            val dao = CardsDao(activity, dbname)
            accounts = dao.socialNetworks
            // An empty table or an 'h' in the first entry's address triggers a rebuild of
            // tab_sn_names and a second read.
            if (accounts.isEmpty() || accounts[0].address.contains('h')) {
                // Recreate the social networks table and load it again
                dao.execute("DROP TABLE IF EXISTS tab_sn_names")
                dao.createTable("tab_sn_names")
                accounts = dao.socialNetworks
            }
        }.start()
    }

    /**
     * id serves both as the icon lookup key and as the index that collectLinks later returns with
     * the link.
     */
    fun addSocialLink(id: Int, address: String) {
        adapter?.add(LinkEditItem().apply {
            setIcon(CardUtils.getSocialIcon(activity, id))
            setLink(address)
            setIndex(id)
        })
    }

    fun collectLinks(): ArrayList<SocialLinks> {
        val socialLinks = ArrayList<SocialLinks>()
        for (i in 0 until adapter!!.adapterItemCount) {
            // An item whose edit text is null is not skipped here, so the Elvis operator below
            // then throws NullPointerException.
            if (adapter?.getAdapterItem(i)?.getEditText()?.text?.length == 0) {
                // Ignore empty values
                continue
            }
            socialLinks.add(
                SocialLinks(
                    adapter?.getAdapterItem(i)?.getIndex() ?: throw NullPointerException(),
                    adapter?.getAdapterItem(i)?.getEditText()?.text?.toString() ?: throw NullPointerException()
                )
            )
        }
        return socialLinks
    }

}
