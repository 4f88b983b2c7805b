/*
 * Robolectric test of TagsEditorActivity. Three personal cards carry tags in organization (tag_1)
 * and officePosition (tag_2); the editor lists each field's distinct tags in its own RecyclerView.
 * A rename reaches the database only on confirmation, is capitalised and applies to every card; a
 * delete first names how many cards carry the tag, then clears it everywhere.
 */
package business.card.holder.andreyam.ru.preferences

import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cards.dao.CardsDao
import app.model.SearchCard
import business.card.holder.andreyam.ru.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TagsEditorTest {
    private val dao = CardsDao(RuntimeEnvironment.getApplication(), AppConstants.personalDbName)

    @Test
    fun tagRenamedOnEveryCardOnConfirmAndDeletedAfterTheCount() {
        // tag_1 values work, work, vip list as [vip, work]; tag_2 values golf, empty, golf list as
        // [golf], without the empty one.
        for ((name, one, two) in listOf(Triple("A", "work", "golf"), Triple("B", "work", ""), Triple("C", "vip", "golf"))) {
            val card = SearchCard()
            card.name = name
            card.organization = one    // tag_1
            card.officePosition = two  // tag_2
            dao.insertCard(card)
        }
        val activity = Robolectric.buildActivity(TagsEditorActivity::class.java).setup().get()
        idle()
        val first = activity.findViewById<RecyclerView>(R.id.rvTagsOne)
        val second = activity.findViewById<RecyclerView>(R.id.rvTagsTwo)
        assertEquals(listOf("vip", "work"), first.laidOut().texts(R.id.tagName))
        assertEquals(listOf("golf"), second.laidOut().texts(R.id.tagName))

        // Row 1 is "work"; text typed without confirming must change nothing.
        first.tapRow(1)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getInputField().setText("offic")
        assertEquals(listOf("vip", "work"), dao.getTags("tag_1"))  // nothing before the confirmation
        answer(WhichButton.POSITIVE, "office")
        // "office" is stored as "Office" on both cards; the list below keeps the renamed row at
        // index 1 while the DAO returns it first.
        assertEquals(listOf("Office", "vip"), dao.getTags("tag_1"))
        assertEquals(listOf("vip", "Office"), first.texts(R.id.tagName))

        second.tapRow(0)
        answer(WhichButton.NEGATIVE)  // Delete
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts(com.afollestad.materialdialogs.R.id.md_text_message)
            .single().contains(" 2 card"))
        answer(WhichButton.POSITIVE)
        assertEquals(emptyList<String>(), dao.getTags("tag_2"))
        // The adapter drops the deleted row, leaving the list empty.
        assertEquals(0, second.adapter!!.itemCount)
    }
}
