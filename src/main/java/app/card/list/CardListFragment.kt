/*
 * Shows the cards of one pager page, taken from the shared MainViewActivity.cardShelves by the
 * position in the fragment arguments. onAttach requires the host to implement CardClickListener,
 * and onDetach drops it again. An empty shelf inflates a placeholder layout; otherwise each card
 * becomes a CardItem in a RecyclerView. The image source depends on the card: a file id of 0 means
 * a demo picture in the app's external files directory. Any other id means a Firebase Storage
 * object under the user's uid and group, replaced by a local copy when offline mode is on and that
 * file exists. Taps and long taps pass the item's id and childName back to the host.
 */
package app.card.list

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import business.card.holder.andreyam.ru.MainViewActivity
import business.card.holder.andreyam.ru.R
import com.google.firebase.storage.FirebaseStorage
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.fastadapter.listeners.OnLongClickListener
import java.io.File

/**
 * A Fragment representing a list of Cards in the given groupId and shelvesIndex
 */
@Suppress("unused")
class CardListFragment : Fragment() {

    /**
     * Click callbacks call it with ?., so a tap after onDetach does nothing.
     */
    private var listener: CardClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CardClickListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement CardClickListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Missing arguments fall back to page 0.
        val pagerPosition = arguments?.getInt(AppConstants.pagerPositionKey) ?: 0
        val cardList = MainViewActivity.cardShelves[pagerPosition]

        val view : View
        // A null shelf makes this comparison false, so it takes the list branch and reaches
        // cardList!! in the loop below.
        if (cardList?.size == 0) {
            view = inflater.inflate(R.layout.fragment_no_cards, container, false)
        } else {

            view = inflater.inflate(R.layout.fragment_recyclerview, container, false)

            val cardListView : RecyclerView = view.findViewById(R.id.card_list_rv)
            val layoutManager = LinearLayoutManager(cardListView.context)
            cardListView.layoutManager = layoutManager

            // Interpolated into strings below, so a null directory yields paths starting with
            // "null/".
            val path : String? = activity?.getExternalFilesDir(null)?.path
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference
            val user = MainViewActivity.auth
            // With no signed-in user the uid is null, and storage paths start with "null/".
            val uid = user?.currentUser?.uid
            val groupIndexText = "${MainViewActivity.groupIndex}"

            val itemAdapter = FastItemAdapter<CardItem>()

            // Is offline mode checked?
            val offlineMode = activity?.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)?.getBoolean("offlineMode", false)

            for (i in cardList!!.indices) {

                val cardId : String  = "${cardList[i].id}"
                val cardName = cardList[i].name
                val fileId = cardList[i].cardId
                val fileIds = "$fileId"

                // A file id of 0 marks the demo card, which never touches Firebase Storage.
                if (fileId == 0) {

                    val item = CardItem()
                    item.withId(cardId)
                    item.withName(cardName)
                    item.withImageUrl("$path/demo_card.jpg")
                    // The demo item carries only its file id as childName, while the other items
                    // carry the full storage path, and the click callbacks pass this on as the path.
                    item.withStoragePath(fileIds)
                    itemAdapter.add(item)

                } else {

                    // The card id goes in as the first argument, e.g. card "12" with file "3"
                    // gives "cid_12_fid_3.jpg" under "<uid>/group_<groupIndexText>/".
                    val fileName = buildImageName(cardId, fileIds)
                    val storagePath = "$uid/group_$groupIndexText/$fileName"
                    val gsReference = storageRef.child(storagePath)

                    if (offlineMode == true) {

                        // The local copy mirrors the storage layout under the external files
                        // directory, e.g. "<path>/group_2/cid_12_fid_3.jpg".
                        val filePath = "$path/group_$groupIndexText/$fileName"
                        if (File(filePath).exists()) {

                            val item = CardItem()
                            item.withId(cardId)
                            item.withName(cardName)
                            item.withImageUrl(filePath)
                            item.withStoragePath(storagePath)
                            itemAdapter.add(item)

                        } else {

                            // Offline but not cached locally, so the card still loads from
                            // storage.
                            val item = CardItem()
                            item.withId(cardId)
                            item.withName(cardName)
                            item.withImageRef(gsReference)
                            item.withStoragePath(storagePath)
                            itemAdapter.add(item)

                        }

                    } else {

                        val item = CardItem()
                        item.withId(cardId)
                        item.withName(cardName)
                        item.withImageRef(gsReference)
                        item.withStoragePath(storagePath)
                        itemAdapter.add(item)

                    }

                }

            }

            itemAdapter.withOnClickListener(object : OnClickListener<CardItem> {
                override fun onClick(
                    v: View?,
                    adapter: IAdapter<CardItem>,
                    item: CardItem,
                    position: Int
                ): Boolean {
                    // The id and childName are lateinit on CardItem and are set for every item
                    // built above, so both are safe to read here.
                    listener?.onCardClicked(item.id, item.childName)
                    // Returning false leaves the click unconsumed, so FastAdapter's own click
                    // handling still runs.
                    return false
                }
            })

            itemAdapter.withOnLongClickListener(OnLongClickListener { _, _, item, _ ->
                listener?.onCardLongClicked(item.id, item.childName, item.name)
                false
            })

            cardListView.adapter = itemAdapter

        }

        return view

    }

    /**
     * Joins its two arguments as "cid_<first>_fid_<second>.jpg" without escaping, so both must
     * already be usable in a storage path.
     */
    fun buildImageName(uid: String, fileId: String): String {

        return "cid_${uid}_fid_$fileId.jpg"
    }

    override fun onDetach() {
        super.onDetach()
        // Releases the host activity, which the fragment must not hold once detached.
        listener = null
    }

    /**
     * Implemented by the hosting activity. The path argument is the item's childName, so the demo
     * card reports "0".
     */
    interface CardClickListener {
        fun onCardClicked(id: String, path: String)
        fun onCardLongClicked(id: String, path: String, name: String)
    }

}
