/*
 * Shows one stored card in a bottom sheet: onCreate reads the card id and image child name from
 * the intent, loads the card through CardsDao, picks an image source (demo file, local file in
 * offline mode, or a Firebase Storage reference) and loads extra emails and social links before
 * bindCardFields fills the rows and wires their tap handlers. The sheet opens expanded; dragging
 * it down shrinks the FAB and darkens the background in steps, and reaching the collapsed state
 * finishes the activity. Move, delete and share return the card id, child name and an action key
 * to the caller through setResult, while edit and full view start other activities. Every button
 * action first waits for the FAB hide animation through runAfterFabHidden.
 */
package business.card.holder.andreyam.ru

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import business.card.items.SocialLinkItem
import app.cards.dao.CardsDao
import app.model.SearchCard
import app.model2.SNLinks as SocialLinks
import app.imageutil.BaseActivity
import app.imageutil.GlideHelper
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.storage.FirebaseStorage
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsContextWrapper
import java.io.File

class CardDetailsActivity : BaseActivity() {

    /**
     * True while the field container is shifted down and the FAB is rotated 180 degrees; flipped
     * on each FAB click.
     */
    private var expanded : Boolean = false
    /**
     * Null when the DAO has no row for cardId; bindCardFields then leaves every local field empty.
     */
    private var card : SearchCard? = null
    /**
     * Numeric id taken from the loaded card and used only in the image file name; stays 0 when the
     * card is not found.
     */
    private var fieldId : Int = 0

    /**
     * Three labels indexed 0..2 for the first, second and third phone; filled by loadPhoneLabels,
     * which must run before any read.
     */
    private lateinit var phoneLabel : Array<String>
    private var offlineMode : Boolean = false

    /**
     * Set only in offline mode for a non-demo card; records where the cached image is expected.
     */
    private var localFilePath : String = ""
    private var localFileExists : Boolean = false

    private var personalEmail : String = ""
    private var otherEmail : String = ""
    /**
     * Filled from the DAO in onCreate before bindCardFields runs; stays null until then.
     */
    private var socialLinks : ArrayList<SocialLinks>? = null

    /**
     * Required intent extra; onCreate throws if it is missing.
     */
    lateinit var cardId : String
    /**
     * Required intent extra; compared against AppConstants.zeroString for the demo image, and
     * replaced with a built storage path when it is empty online.
     */
    lateinit var childNameFront : String
    /**
     * Reused both for outgoing activity intents and for the result intent returned to the caller.
     */
    lateinit var actionIntent : Intent

    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * Returning true marks the long press as handled, so the FAB's long press triggers nothing
     * further.
     */
    object LongClickConsumer : View.OnLongClickListener {
        override fun onLongClick(v: View?): Boolean {
            return true
        }
    }

    /**
     * Wraps the base context with IconicsContextWrapper; this has to happen here because
     * attachBaseContext runs before onCreate inflates any view.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase))
    }

    /**
     * Starts from three empty strings on every call and overwrites only the slots whose DAO label
     * is non-empty, so a missing label keeps "" and the phone row then shows the number alone.
     */
    private fun loadPhoneLabels() {
        phoneLabel = Array(3, init = { "" })
        val dao = CardsDao(this, getActDbName())
        for (i in phoneLabel.indices) {
            val txt = dao.getPhoneLabel(cardId, i)
            if (txt.isNotEmpty()) {
                phoneLabel[i] = txt
            }
        }
    }

    /**
     * Builds a fresh dialog on each call, with one SocialLinkItem per social link, its icon
     * resolved by CardUtils.getSocialIcon from the link's id. It needs socialLinks to be non-null.
     * Tapping an item opens its link through openWebsite, dismisses the dialog and returns true to
     * mark the click handled.
     */
    private fun buildActionDialog() : MaterialDialog {
        val dialog = MaterialDialog(this)
        // The list is not wrapped in the dialog's own scroll view because the RecyclerView scrolls
        // by itself.
        dialog.customView(R.layout.dialog_recycler_view_body, null, false, true)
        val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(R.id.recyclerView)
        val itemAdapter = FastItemAdapter<SocialLinkItem>()
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = itemAdapter
        }
        for (i in socialLinks!!.indices) {
            val item = SocialLinkItem()
            val iconId = CardUtils.getSocialIcon(this, socialLinks!![i].id)
            item.setIcon(iconId)
            item.setLink(socialLinks!![i].link)
            itemAdapter.add(item)
        }
        itemAdapter.withOnClickListener(object : OnClickListener<SocialLinkItem> {
            override fun onClick(
                v: View?,
                adapter: IAdapter<SocialLinkItem>,
                item: SocialLinkItem,
                position: Int
            ): Boolean {
                item.getLink()?.let { openWebsite(it) }
                dialog.dismiss()
                return true
            }
        })
        return dialog
    }

    /**
     * Gives the card image a fixed 9:5 box based on screen width; for example, 1080 px wide yields
     * 1080*5/9 = 600 px high, and integer division drops any remainder. FIT_XY then stretches the
     * image to fill the box whatever its own aspect ratio.
     */
    private fun sizeCardImage() {
        val params = findViewById<ImageView>(R.id.cardImageView).layoutParams
        val metrics = resources.displayMetrics
        params.height = (metrics.widthPixels * 5) / 9
        findViewById<ImageView>(R.id.cardImageView).layoutParams = params
        findViewById<ImageView>(R.id.cardImageView).scaleType = ImageView.ScaleType.FIT_XY
    }

    /**
     * The values come from the card's accessors: email from getFax, phone1 from getAddress, phone2
     * from getNote, phone3 from getEmail, site from getPhone, address from getTag and note from
     * getTitle. Only phone1 and note are used without CardUtils.decryptField. Each non-empty value
     * sets its text and a click action. An empty second or third phone, personal email or other
     * email hides its row. An empty first phone, work email, site, address or note leaves its row
     * visible with the layout's own content and no click action.
     */
    private fun bindCardFields() {
        var phone1 = ""
        var phone2 = ""
        var phone3 = ""
        var email  = ""
        var site   = ""
        var cardAddress = ""
        var note   = ""
        card?.apply {
            email   = CardUtils.decryptField(this.getFax())
            phone1  =  this.getAddress()
            phone2  = CardUtils.decryptField(this.getNote())
            phone3  = CardUtils.decryptField(this.getEmail())
            site    = CardUtils.decryptField(this.getPhone())
            cardAddress  = CardUtils.decryptField(this.getTag())
            note    =  this.getTitle()
        }
        // Must run before the phoneLabel reads below, since the lateinit array throws if it is
        // accessed before it is assigned.
        loadPhoneLabels()
        if (phone1.isNotEmpty()) {
            var txt = ""
            // For example, number "123" with label "Home" becomes "123 - Home"; with an empty
            // label only "123" is shown.
            if (phoneLabel[0].isNotEmpty()) {
                txt = "$phone1 - ${phoneLabel[0]}"
            } else {
                txt = phone1
            }
            findViewById<TextView>(R.id.tvFirstPhone).text = txt
            findViewById<FrameLayout>(R.id.firstPhoneBtn).setOnClickListener{
                dialPhoneNumber(phone1)
            }
        }
        if (phone2.isNotEmpty()) {
            var txt = ""
            if (phoneLabel[1].isNotEmpty()) {
                txt = "$phone2 - ${phoneLabel[1]}"
            } else {
                txt = phone2
            }
            findViewById<TextView>(R.id.tvSecondPhone).text = txt
            findViewById<FrameLayout>(R.id.secondPhoneBtn).setOnClickListener{
                dialPhoneNumber(phone2)
            }
        } else {
            findViewById<FrameLayout>(R.id.secondPhoneBtn).visibility = View.GONE
        }
        if (phone3.isNotEmpty()) {
            var txt = ""
            if (phoneLabel[2].isNotEmpty()) {
                txt = "$phone3 - ${phoneLabel[2]}"
            } else {
                txt = phone3
            }
            findViewById<TextView>(R.id.tvThirdPhone).text = txt
            findViewById<FrameLayout>(R.id.thirdPhoneBtn).setOnClickListener{
                dialPhoneNumber(phone3)
            }
        } else {
            findViewById<FrameLayout>(R.id.thirdPhoneBtn).visibility = View.GONE
        }
        if (email.isNotEmpty()) {
            // The address is followed by a space and the work-email caption from resources; the
            // two branches below do the same with their own captions.
            val emailLine = "$email ${getString(R.string.workText)}"
            findViewById<TextView>(R.id.tvEmail).text = emailLine
            findViewById<FrameLayout>(R.id.emailBtn).setOnClickListener {
                composeEmail(email)
            }
        }
        if (personalEmail.isNotEmpty()) {
            val emailLine = "$personalEmail ${getString(R.string.personalText)}"
            findViewById<TextView>(R.id.tvEmailPersonal).text = emailLine
            findViewById<FrameLayout>(R.id.emailBtnPersonal).setOnClickListener {
                composeEmail(personalEmail)
            }
        } else {
            findViewById<FrameLayout>(R.id.emailBtnPersonal).visibility = View.GONE
        }
        if (otherEmail.isNotEmpty()) {
            val emailLine = "$otherEmail ${getString(R.string.otherEmailText)}"
            findViewById<TextView>(R.id.tvEmailOther).text = emailLine
            findViewById<FrameLayout>(R.id.emailBtnOther).setOnClickListener {
                composeEmail(otherEmail)
            }
        } else {
            findViewById<FrameLayout>(R.id.emailBtnOther).visibility = View.GONE
        }
        if (site.isNotEmpty()) {
            findViewById<TextView>(R.id.tvSite).text = site
            findViewById<FrameLayout>(R.id.siteBtn).setOnClickListener {
                openWebsite(site)
            }
        }
        if (cardAddress.isNotEmpty()) {
            findViewById<TextView>(R.id.tvAddress).text = cardAddress
            findViewById<FrameLayout>(R.id.addressBtn).setOnClickListener{
                openMapLocation(cardAddress)
            }
        }
        if (note.isNotEmpty()) {
            findViewById<TextView>(R.id.tvNote).text = note
        }
        // The button is hidden only for a non-null empty list; when socialLinks is null the
        // comparison is false and the click handler is attached.
        if (socialLinks?.size == 0) {
            findViewById<FrameLayout>(R.id.snBtn).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.snBtn).setOnClickListener {
                val dialog = buildActionDialog()
                dialog.show()
            }
        }
    }

    /**
     * Finishes this screen with the configured exit animation first, then opens the editor with
     * the same id and child name.
     */
    private fun openEditCard() {
        closeWithAnimation()
        actionIntent = Intent(this, EditCardActivity::class.java)
        actionIntent.putExtra(AppConstants.cardIdKey, cardId)
        actionIntent.putExtra(AppConstants.childNameKey, childNameFront)
        startActivity(actionIntent)
    }

    /**
     * Same sequence as openEditCard, but it opens the full card view.
     */
    private fun openCardView() {
        closeWithAnimation()
        actionIntent = Intent(this, CardViewActivity::class.java)
        actionIntent.putExtra(AppConstants.cardIdKey, cardId)
        actionIntent.putExtra(AppConstants.childNameKey, childNameFront)
        startActivity(actionIntent)
    }

    /**
     * Order matters here: views and the sheet are set up first, then the card is loaded, the image
     * chosen and the extra DAO data read, and only then are the fields bound and the buttons
     * wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_details)
        val fabActions = findViewById<FloatingActionButton>(R.id.fabActions)
        val backDrawable = IconicsDrawable(this).apply {
            icon(CommunityMaterial.Icon.cmd_chevron_down)
            colorRes(R.color.fabIconColor)
            sizeDp(24)
            paddingDp(4)
            iconOffsetYDp(2)
        }
        fabActions.setImageDrawable(backDrawable)
        // The double-bang operators make a missing extra throw immediately instead of leaving the
        // lateinit fields unset.
        cardId = intent.getStringExtra(AppConstants.cardIdKey)!!
        childNameFront = intent.getStringExtra(AppConstants.childNameKey)!!
        findViewById<ConstraintLayout>(R.id.menuBar).setBackgroundColor(CardUtils.getDividerColor(this))
        findViewById<NestedScrollView>(R.id.fieldContainer).setBackgroundColor(CardUtils.getPrimaryTextColor(this))
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<CoordinatorLayout>(R.id.bottomSheet))
        // The sheet starts fully open; only a later collapse closes the screen.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The FAB appears 500 ms after creation rather than together with the sheet.
        Handler().postDelayed({
            findViewById<FloatingActionButton>(R.id.fabActions).show()
        }, 500)
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // Above an offset of 0.7 the FAB scale follows the offset instantly (0.85 gives 85%);
            // at or below 0.7 it shrinks to 0 over 100 ms. The colour checks run from 0.4
            // downward, so the last one that matches wins: an offset of 0.27 passes the 0.4, 0.35
            // and 0.3 checks and ends on shadowColor3. At 0.4 or more no colour is set and the
            // previous one stays.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                if (slideOffset > 0.7) {
                    findViewById<FloatingActionButton>(R.id.fabActions).animate().scaleX(slideOffset)
                        .scaleY(slideOffset).setDuration(0).start()
                } else {
                    findViewById<FloatingActionButton>(R.id.fabActions).animate().scaleX(0f)
                        .scaleY(0f).setDuration(100).start()
                }
                if (slideOffset < 0.4) {
                    findViewById<CoordinatorLayout>(R.id.rootContainer).setBackgroundColor(
                        ContextCompat.getColor(
                            this@CardDetailsActivity,
                            R.color.shadowColor1
                        )
                    )
                }
                if (slideOffset < 0.35) {
                    findViewById<CoordinatorLayout>(R.id.rootContainer).setBackgroundColor(
                        ContextCompat.getColor(
                            this@CardDetailsActivity,
                            R.color.shadowColor2
                        )
                    )
                }
                if (slideOffset < 0.3) {
                    findViewById<CoordinatorLayout>(R.id.rootContainer).setBackgroundColor(
                        ContextCompat.getColor(
                            this@CardDetailsActivity,
                            R.color.shadowColor3
                        )
                    )
                }
                if (slideOffset < 0.25) {
                    findViewById<CoordinatorLayout>(R.id.rootContainer).setBackgroundColor(
                        ContextCompat.getColor(
                            this@CardDetailsActivity,
                            R.color.shadowColor4
                        )
                    )
                }
                if (slideOffset < 0.2) {
                    findViewById<CoordinatorLayout>(R.id.rootContainer).setBackgroundColor(
                        ContextCompat.getColor(
                            this@CardDetailsActivity,
                            R.color.shadowColor7
                        )
                    )
                }
            }
            // Any collapse, whether from a user drag or from onCreate's not-found branch, ends the
            // activity with a fade-out.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    finish()
                    overridePendingTransition(R.anim.no_action, R.anim.optimized_fade_out)
                }
            }
        })
        val dao = CardsDao(this, getActDbName())
        card = dao.getCard(cardId)
        // If the card is missing, a non-cancelable dialog is shown whose dismiss and OK both call
        // closeWithAnimation, and the sheet is set to collapsed.
        if (card != null) {
            fieldId = card!!.cardId
        } else {
            val dialog = MaterialDialog(this)
            dialog.title(R.string.oops, null)
            dialog.message(R.string.not_found, null, null)
            dialog.cancelable(false)
            dialog.onDismiss { closeWithAnimation() }
            dialog.positiveButton(R.string.ok_text, null) { closeWithAnimation() }
            dialog.show()
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // Reads the flag from sharedPref with false as the default, so the Firebase path is used
        // unless offline mode was stored.
        offlineMode = sharedPref.getBoolean("offlineMode", false)
        sizeCardImage()
        // A child name equal to AppConstants.zeroString marks the demo card, whose image is read
        // from the external files directory.
        if (childNameFront == AppConstants.zeroString) {
            val demo = "${getExtDirFilesPath()}/demo_card.jpg"
            GlideHelper.getRequestManager(this)
                .load(demo)
                .placeholder(R.drawable.card_placeholder)
                .into(findViewById<ImageView>(R.id.cardImageView))
        } else {
            // For example, cardId "42" with fieldId 7 gives "cid_42_fid_7.jpg".
            val fileName = buildImageFileName(cardId, fieldId)
            if (offlineMode) {
                // The cached file is expected under group_<active group id>; if it is absent, the
                // image falls back to the Storage reference named by childNameFront.
                localFilePath = getExtDirFilesPath() + "/group_${getActGroupId()}/" + fileName
                localFileExists = File(localFilePath).exists()
                if (localFileExists) {
                    GlideHelper.getRequestManager(this)
                        .load(localFilePath)
                        .placeholder(R.drawable.card_placeholder)
                        .into(findViewById<ImageView>(R.id.cardImageView))
                } else {
                    val firebaseRef = FirebaseStorage.getInstance().reference
                    val frontImageRef = firebaseRef.child(childNameFront)
                    GlideHelper.getRequestManager(this)
                        .load(frontImageRef)
                        .placeholder(R.drawable.card_placeholder)
                        .into(findViewById<ImageView>(R.id.cardImageView))
                }
            } else {
                // When online with an empty child name, the storage path is built from the
                // signed-in user's uid, the active group and the file name, and it is stored back
                // into childNameFront so later intents carry it.
                if (childNameFront == "") {
                    val currentUserUid = MainViewActivity.auth?.currentUser?.uid
                    childNameFront = "${currentUserUid}/group_${getActGroupId()}/$fileName"
                }
                val firebaseRef = FirebaseStorage.getInstance().reference
                val frontImageRef = firebaseRef.child(childNameFront)
                GlideHelper.getRequestManager(this)
                    .load(frontImageRef)
                    .placeholder(R.drawable.card_placeholder)
                    .into(findViewById<ImageView>(R.id.cardImageView))
            }
        }
        // cardId.toLong() throws NumberFormatException for a non-numeric id. These three reads
        // must finish before bindCardFields, which depends on them.
        socialLinks = dao.getSocialLinks(cardId.toLong())
        personalEmail = dao.getPersonalEmail(cardId)
        otherEmail = dao.getOtherEmail(cardId)
        bindCardFields()
        // The slide distance is the fab_button_size dimension in pixels, less 1 pixel when applied
        // below.
        val translationFieldContainer = resources.getDimension(R.dimen.fab_button_size)
        // Opening rotates the FAB to 180 degrees and drops the fields over 600 ms; closing
        // reverses both over 400 ms.
        findViewById<FloatingActionButton>(R.id.fabActions).setOnClickListener {
            if (expanded) {
                findViewById<FloatingActionButton>(R.id.fabActions).animate()
                    .rotation(0f).setDuration(400).start()
                findViewById<NestedScrollView>(R.id.fieldContainer).animate()
                    .translationY(0f).setDuration(400).start()
            } else {
                findViewById<FloatingActionButton>(R.id.fabActions).animate()
                    .rotation(180f).setDuration(600).start()
                findViewById<NestedScrollView>(R.id.fieldContainer).animate()
                    .translationY(translationFieldContainer - 1f).setDuration(600).start()
            }
            expanded = !expanded
        }
        findViewById<FloatingActionButton>(R.id.fabActions).setOnLongClickListener(LongClickConsumer)
        // Each action button hides the FAB first, and its action runs only from the hide callback.
        findViewById<ImageButton>(R.id.btnMove).setOnClickListener {
            runAfterFabHidden(400) {
                sendResultAction("remove")
            }
        }
        findViewById<ImageButton>(R.id.btnDelete).setOnClickListener {
            runAfterFabHidden(400) {
                sendResultAction("delete")
            }
        }
        findViewById<ImageButton>(R.id.btnShare).setOnClickListener {
            runAfterFabHidden(400) {
                sendResultAction("share")
            }
        }
        findViewById<ImageButton>(R.id.btnEdit).setOnClickListener {
            runAfterFabHidden(400) {
                openEditCard()
            }
        }
        findViewById<ImageButton>(R.id.btnFull).setOnClickListener {
            runAfterFabHidden(400) {
                openCardView()
            }
        }
        findViewById<ImageView>(R.id.cardImageView).setOnClickListener {
            runAfterFabHidden(400) {
                openCardView()
            }
        }
    }

    /**
     * Back is consumed (true) for both the down and the up events, so default back handling never
     * runs; the close is started only on ACTION_DOWN, after the FAB hides.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    runAfterFabHidden(600) {
                        closeWithAnimation()
                    }
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Runs the given lambda once the FAB reports its hide as finished, chaining each button's
     * action after the animation.
     */
    class FabHiddenCallback(private val callback: () -> Unit) : FloatingActionButton.OnVisibilityChangedListener() {
        override fun onHidden(fab: FloatingActionButton) {
            super.onHidden(fab)
            callback.invoke()
        }
    }

    /**
     * The exit animation comes from a preference keyed by a string resource: "1" slides out, "0"
     * fades, and any other value, including the default "2", uses the second slide. The incoming
     * screen gets no_action.
     */
    private fun closeWithAnimation() {
        val systemTransition = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.system_transition), "2")
        val transition = when (systemTransition) {
            "1" -> R.anim.optimized_slide_out
            "0" -> R.anim.optimized_fade_o1
            else -> R.anim.optimized_slide_out2
        }
        finish()
        overridePendingTransition(R.anim.no_action, transition)
    }

    private fun openMapLocation(address : String) {
        // The address is URI-encoded into a geo query with 0,0 coordinates, so the map app
        // searches by text.
        val intentUri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
        val mapIntent = Intent(Intent.ACTION_VIEW)
        mapIntent.data = intentUri
        // Starts the map only if some app resolves the intent; otherwise a long toast is shown.
        if (mapIntent.resolveActivity(packageManager) != null) {
            startActivity(mapIntent)
        } else {
            Toast.makeText(this, getString(R.string.intentNotSupported), Toast.LENGTH_LONG).show()
        }
    }

    private fun openWebsite(website : String) {
        val webPage = Uri.parse(if (website.startsWith("http")) website else "http://$website")
        val webIntent = Intent(Intent.ACTION_VIEW).apply { data = webPage }
        try {
            startActivity(webIntent)
        } catch (e : Exception) {
            // Failures only print a stack trace; the user sees no message.
            e.printStackTrace()
        }
    }

    private fun composeEmail(email : String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            val uriText = "mailto:" + "?subject=" + "&body=" + "&to=$email"
            data = Uri.parse(uriText)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, resources.getString(R.string.no_email_apps), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The caller receives RESULT_OK with the card id, child name and an action key ("remove",
     * "delete" or "share"), then this screen closes with the configured animation.
     */
    private fun sendResultAction(actionKey : String) {
        actionIntent = Intent()
        actionIntent.apply {
            putExtra(AppConstants.cardIdKey, cardId)
            putExtra(AppConstants.childNameKey, childNameFront)
            putExtra(AppConstants.selectedActionKey, actionKey)
        }
        setResult(RESULT_OK, actionIntent)
        closeWithAnimation()
    }

    private fun runAfterFabHidden(delay : Long, callback : () -> Unit) {
        // The callback runs from FabHiddenCallback after the hide animation ends.
        findViewById<FloatingActionButton>(R.id.fabActions).hide(FabHiddenCallback(callback))
    }

    /**
     * Joins the card id and numeric field id into the image file name used for both the local and
     * the cloud path.
     */
    private fun buildImageFileName(cardId : String, fieldId: Int) : String {
        return "cid_${cardId}_fid_${fieldId}.jpg"
    }

    /**
     * requestPermissions on Activity exists from API 23, hence the annotation. ACTION_CALL needs
     * CALL_PHONE; without the grant, a dialog explains why and its Continue button requests the
     * permission with request code 6. That branch does not place the call, so the number is
     * dialled only when the permission is already granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun dialPhoneNumber(phoneNumber : String) {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phoneNumber")
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            val dialog = MaterialDialog(this)
            dialog.title(R.string.permission_required, null)
            dialog.message(R.string.rationale_make_call, null, null)
            dialog.positiveButton(R.string.continue_text, null) {
                requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 6)
            }
            dialog.cancelOnTouchOutside(false)
            dialog.show()
        } else {
            startActivity(intent)
        }
    }
}
