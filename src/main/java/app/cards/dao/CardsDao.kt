/*
 * Reads and writes business cards, categories, tags and per-card side tables (phone labels, extra
 * emails, social links, OCR text, vertical flags) in SQLite through Android's SQLiteDatabase. Most
 * public methods follow one pattern: openDatabase builds or reuses a CardDatabaseHelper and takes
 * its writable database, the method runs its query or write, and closeDatabase closes database and
 * helper. Card rows pass through toContentValues and cardFromCursor, which map SearchCard fields
 * to columns in mirror image. Sort aliases from callers become columns in getCardSortColumn and
 * getCategorySortColumn; the latter reads the open database. Side tables are made on demand by
 * createTable, so deleteCard checks hasTable before touching them.
 */
package app.cards.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.cardholder.util.AppConstants
import app.database.CardDatabaseHelper
import app.model.SearchCard
import app.model2.SNData as SocialData
import app.model2.SNLinks as SocialLinks
import business.card.items.CategoryItem

/**
 * Each public method opens its own helper on context and dbName, uses it and then closes it. No
 * connection is held between calls. The constructor taking a helper keeps it and sets database, and
 * context and dbName stay null there.
 */
class CardsDao {
    /**
     * context is set only by the first constructor and stays null in the helper form; openDatabase
     * tests it to choose between building a new helper and reopening the kept one.
     */
    private var context: Context? = null
    /**
     * Database name handed to each new CardDatabaseHelper. countAllCards overwrites it while it
     * walks both databases and leaves it at AppConstants.personalDbName, so later calls on the
     * same DAO use that database.
     */
    private var dbName: String? = null
    constructor(context: Context?, dbName: String?) {
        this.context = context
        this.dbName = dbName
    }

    /**
     * In the context form these stay unset until the first openDatabase. cardNames and
     * insertDefaultSocialNetworks read database without opening it, so they need a caller that
     * opened it first.
     */
    private lateinit var cardsDataBase: CardDatabaseHelper
    private lateinit var database: SQLiteDatabase

    constructor(cardsDataBase: CardDatabaseHelper){
        this.cardsDataBase = cardsDataBase
        // The helper form opens the writable database at once. openDatabase later calls
        // getWritableDatabase on this same helper again after each closeDatabase.
        this.database = cardsDataBase.writableDatabase;
    }

    /**
     * Removes the card's Table_Main row, then its rows in tab_sn_links, tab_ocr_text and
     * tab_extra_emails keyed by the same id. Those tables exist only once createTable made them,
     * so each one is checked with hasTable first. hasTable opens and closes on its own, which is
     * why every delete reopens the database instead of sharing one connection.
     */
    fun deleteCard(cardId: String) {
        openDatabase()
        database.delete("Table_Main", "_id = ?", arrayOf<String>(cardId))
        closeDatabase()
        if (hasTable("tab_sn_links")) {
            openDatabase()
            database.delete("tab_sn_links", "link_card_id = ?", arrayOf<String>(cardId))
            closeDatabase()
        }
        if (hasTable("tab_ocr_text")) {
            openDatabase()
            database.delete("tab_ocr_text", "oct_text_card_id = ?", arrayOf<String>(cardId))
            closeDatabase()
        }
        if (hasTable("tab_extra_emails")) {
            openDatabase()
            database.delete("tab_extra_emails", "emails_card_id = ?", arrayOf<String>(cardId))
            closeDatabase()
        }
    }

    /**
     * Sums the Table_Main rows whose card_file_id equals AppConstants.zeroString, first in the
     * work database and then in the personal one. It builds each helper itself rather than through
     * openDatabase because dbName must change per pass. For example, 4 matching rows in work and 2
     * in personal give 6.
     */
    fun countAllCards(): Int {
        var counter = 0
        // dbi 0 picks the work database and 1 the personal one. The loop leaves dbName and
        // cardsDataBase pointing at the personal database.
        for (dbi in 0..1) {
            dbName = if (dbi == 0) AppConstants.workDbName else AppConstants.personalDbName
            cardsDataBase = CardDatabaseHelper(context, dbName, 5)
            database = cardsDataBase.getWritableDatabase()
            val cursor = database.query("Table_Main", null,
                    "card_file_id = ?", arrayOf(AppConstants.zeroString),
                    null, null, null)
            counter += cursor.getCount()
            cursor.close()
            // Database and helper are closed at the end of each pass, so nothing stays open from
            // one database into the next.
            database.close()
            cardsDataBase.close()
        }
        return counter
    }

    /**
     * Returns one CategoryItem per Categories_list row, in the order getCategorySortColumn picks
     * for the alias. That call reads database, so it has to come after openDatabase. A null or
     * empty category_color is replaced with the row's _id before checkId receives it: a row with
     * _id "4" and no colour passes "4".
     */
    fun getCategories(sortOrderAlias: String): List<CategoryItem> {
        openDatabase()
        val cursor = database.query("Categories_list", arrayOf<String>("_id",
                "category_name", "category_color"),
                null, null, null, null, getCategorySortColumn(sortOrderAlias))
        val categoryItems: MutableList<CategoryItem> = ArrayList<CategoryItem>()
        while (cursor.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex("_id"))
            val name = cursor.getString(cursor.getColumnIndex("category_name"))
            var color = cursor.getString(cursor.getColumnIndex("category_color"))
            if (color == null || color.isEmpty()) color = id
            val categoryItem = CategoryItem()
            categoryItem.setId(id)
            categoryItem.setName(name)
            categoryItem.checkId(color)
            categoryItems.add(categoryItem)
        }
        cursor.close()
        closeDatabase()
        return categoryItems
    }

    /**
     * Looks a category up by exact, case-sensitive name and returns the _id of the first row the
     * query yields. The name is expected to exist, because the first row is read without checking
     * the count.
     */
    fun getCategoryId(catName: String): Int {
        openDatabase()
        val cursor = database.query("Categories_list", arrayOf<String>("_id",
                "category_name"), "category_name = ?",
                arrayOf<String>(catName), null, null, null)
        cursor.moveToFirst()
        val catId = cursor.getInt(cursor.getColumnIndex("_id"))
        cursor.close()
        closeDatabase()
        return catId
    }

    /**
     * Fills an array sized to the row count with each category's _id in the alias's sort order,
     * stepping the cursor once per slot. No categories give an empty array.
     */
    fun getCategoryIds(sortOrderAlias: String): IntArray {
        openDatabase()
        val cursor = database.query("Categories_list", arrayOf<String>("_id"),
                null, null, null, null, getCategorySortColumn(sortOrderAlias))
        val categoryIds = IntArray(cursor.getCount())
        cursor.moveToFirst()
        val numCat = cursor.getCount()
        for (j in 0 until numCat) {
            categoryIds[j] = cursor.getInt(cursor.getColumnIndex("_id"))
            cursor.moveToNext()
        }
        cursor.close()
        closeDatabase()
        return categoryIds
    }

    fun getCategoryNames(sortOrderAlias: String): Array<String> {
        openDatabase()
        val cursor = database.query("Categories_list", arrayOf<String>("category_name"),
                null, null, null, null, getCategorySortColumn(sortOrderAlias))
        // Pre-filled with empty strings so the non-null element type holds before the cursor
        // values are copied in.
        val categoryNames = Array(cursor.getCount(), {""})
        cursor.moveToFirst()
        val numNames = categoryNames.size
        for (k in 0 until numNames) {
            categoryNames[k] = cursor.getString(cursor.getColumnIndex("category_name"))
            cursor.moveToNext()
        }
        cursor.close()
        closeDatabase()
        return categoryNames
    }

    /**
     * Same names as getCategoryNames, as a growable list. It fetches every column but reads only
     * category_name.
     */
    fun getCategoryList(sortOrderAlias: String): ArrayList<String> {
        openDatabase()
        val catList = ArrayList<String>()
        val cursor = database.query("Categories_list", null, null, null, null, null, getCategorySortColumn(sortOrderAlias))
        while (cursor.moveToNext()) catList.add(cursor.getString(cursor.getColumnIndex("category_name")))
        cursor.close()
        closeDatabase()
        return catList
    }

    /**
     * Returns the name of the category whose _id is 1, the id that resetCardCategory moves cards
     * to. That row must exist.
     */
    fun getDefaultCategoryName(): String {
        openDatabase()
        val cursor = database.query("Categories_list", arrayOf<String>("category_name"),
                "_id = ?", arrayOf<String>("1"),
                null, null, null)
        cursor.moveToFirst()
        val defaultName = cursor.getString(cursor.getColumnIndex("category_name"))
        cursor.close()
        closeDatabase()
        return defaultName
    }

    /**
     * Case-insensitive membership test over all category names, so "work" matches a stored "Work".
     * The "1" alias only fixes an order, which a linear scan does not need.
     */
    fun hasCategoryIgnoreCase(catName: String): Boolean {
        val categories = getCategoryNames("1")
        for (category in categories) {
            if (catName.equals(category, ignoreCase = true)) return true
        }
        return false
    }

    /**
     * Adds a category with the given name and Int.MAX_VALUE as its colour. It returns the new row
     * id, or -1 when SQLiteDatabase.insert fails.
     */
    fun insertCategory(categoryName: String?): Long {
        openDatabase()
        val categoryUpdateValues = ContentValues()
        categoryUpdateValues.put("category_name", categoryName)
        categoryUpdateValues.put("category_color", Int.MAX_VALUE)
        val catID = database.insert("Categories_list", "_id", categoryUpdateValues)
        closeDatabase()
        return catID
    }

    /**
     * Moves every card of the given category to category 1. The ids are gathered and the cursor
     * closed before the updates run, so no cursor over Table_Main stays open while its rows
     * change. A category with no cards leads to no updates.
     */
    fun resetCardCategory(catId: String) {
        openDatabase()
        val cursor = database.query("Table_Main", arrayOf<String>("_id"),
                "categories_id = ?", arrayOf<String>(catId), null, null, null)
        val cardIds = arrayOfNulls<String>(cursor.getCount())
        cursor.moveToFirst()
        for (i in cardIds.indices) {
            cardIds[i] = cursor.getString(cursor.getColumnIndex("_id"))
            cursor.moveToNext()
        }
        cursor.close()
        val categoryUpdateValues = ContentValues()
        // cards of the removed category fall back to the default category
        categoryUpdateValues.put("categories_id", 1)
        // One update per collected id, each setting that row's categories_id to 1.
        for (cardId in cardIds) {
            database.update("Table_Main", categoryUpdateValues,
                    "_id = ?", arrayOf<String?>(cardId))
        }
        closeDatabase()
    }

    /**
     * Deletes only the Categories_list row. Cards that point at it keep that categories_id unless
     * resetCardCategory runs for the same id. Either order works, because resetCardCategory finds
     * cards through Table_Main alone.
     */
    fun deleteCategory(catId: String) {
        openDatabase()
        database.delete("Categories_list", "_id = ?", arrayOf<String?>(catId))
        closeDatabase()
    }

    /**
     * Writes each item's position plus one as its category_color, so list order becomes the colour
     * order that sort alias "2" reads back. Items with ids 5, 2 and 9 get colours 1, 2 and 3. The
     * values are cleared after each row so no key carries over to the next.
     */
    fun updateCategoryColors(categoryItems: List<CategoryItem>) {
        openDatabase()
        val categoryUpdateValues = ContentValues()
        val numCat = categoryItems.size
        for (l in 0 until numCat) {
            categoryUpdateValues.put("category_color", l + 1)
            database.update("Categories_list", categoryUpdateValues,
                    "_id = ?", arrayOf<String>(categoryItems[l].getId()))
            categoryUpdateValues.clear()
        }
        closeDatabase()
    }

    /**
     * Asks sqlite_master for a table of exactly this name, and any matching row means it exists.
     * It opens and closes the database itself. In the context form that replaces database, so a
     * caller must close its own connection before calling it, as deleteCard does.
     */
    fun hasTable(tabName: String): Boolean {
        openDatabase()
        val cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?", arrayOf("table", tabName))
        if (cursor.count == 0) {
            cursor.close()
            closeDatabase()
            return false
        }
        cursor.close()
        closeDatabase()
        return true
    }

    /**
     * Lists the cards of one category, ordered by name or by _id as getCardSortColumn maps the
     * alias. Only id, name and cardId are filled.
     */
    fun getCards(groupId: Int, sortOrder: String): ArrayList<SearchCard> {
        openDatabase()
        val cursor = database.query("Table_Main", arrayOf<String>("name", "_id", "card_file_id"),
                "categories_id = ?", arrayOf<String>(groupId.toString()),
                null, null, getCardSortColumn(sortOrder))
        val cards = ArrayList<SearchCard>()
        while (cursor.moveToNext()) {
            val listCard = SearchCard()
            listCard.id = cursor.getLong(cursor.getColumnIndex("_id"))
            listCard.name = cursor.getString(cursor.getColumnIndex("name"))
            listCard.cardId = cursor.getInt(cursor.getColumnIndex("card_file_id"))
            cards.add(listCard)
        }
        cursor.close()
        closeDatabase()
        return cards
    }

    /**
     * Every Table_Main row as a SearchCard with name, id and cardId only. No sort is given, so
     * rows come in the order SQLite returns them.
     */
    val allCards: ArrayList<SearchCard>
        get() {
        openDatabase()
        val cursor = database.query("Table_Main", arrayOf<String>("name",
                "_id", "card_file_id"),
                null, null, null, null, null)
        val cards = ArrayList<SearchCard>()
        while (cursor.moveToNext()) {
            val searchCard = SearchCard()
            searchCard.name = cursor.getString(cursor.getColumnIndex("name"))
            searchCard.id = cursor.getLong(cursor.getColumnIndex("_id"))
            searchCard.cardId = cursor.getInt(cursor.getColumnIndex("card_file_id"))
            cards.add(searchCard)
        }
        cursor.close()
        closeDatabase()
        return cards
    }

    /**
     * Reads the Filtered_cards table that recreateFilteredCards rebuilds, sorted by name.
     */
    val filteredCards: ArrayList<SearchCard>
        get() {
        openDatabase()
        val cursor = database.query("Filtered_cards", arrayOf<String?>("_id",
                "name", "card_file_id"),
                null, null, null, null, "name")
        val cards = ArrayList<SearchCard>()
        while (cursor.moveToNext()) {
            val listCard = SearchCard()
            listCard.id = cursor.getLong(cursor.getColumnIndex("_id"))
            listCard.name = cursor.getString(cursor.getColumnIndex("name"))
            listCard.cardId = cursor.getInt(cursor.getColumnIndex("card_file_id"))
            cards.add(listCard)
        }
        cursor.close()
        closeDatabase()
        return cards
    }

    /**
     * Unlike the other readers, it neither opens nor closes the database. It reads through
     * database as the caller left it, so it is only valid between openDatabase and closeDatabase,
     * which is how hasCardNamed uses it. Names land in the array in row order.
     */
    val cardNames: Array<String?>
        get() {
            val cursor = database.query("Table_Main", arrayOf<String>("name"),
                    null, null, null, null, null)
            val cardNames = arrayOfNulls<String?>(cursor.getCount())
            cursor.moveToFirst()
            val numCards = cursor.getCount()
            for (j in 0 until numCards) {
                cardNames[j] = cursor.getString(cursor.getColumnIndex("name"))
                cursor.moveToNext()
            }
            cursor.close()
            return cardNames
        }

    /**
     * Returns the distinct non-empty values of one tag column, sorted, because grouping and
     * ordering both use tagColumnName. Rows "b", "a", "b" and "" in tag_1 yield [a, b]. The name
     * goes into the SQL as given, so it has to be tag_1 or tag_2, the only columns the query
     * returns.
     */
    fun getTags(tagColumnName: String?): ArrayList<String> {
        openDatabase()
        val tags = ArrayList<String>()
        val cursor = database.query("Table_Main", arrayOf<String>("tag_1", "tag_2"),
                null, null, tagColumnName, null, tagColumnName)
        while (cursor.moveToNext()) {
            val tag = cursor.getString(cursor.getColumnIndex(tagColumnName))
            if (tag.length > 0) tags.add(tag)
        }
        cursor.close()
        closeDatabase()
        return tags
    }

    /**
     * Renames a tag across all cards: every row whose tag column equals oldName gets newTagName.
     * tagIdx 1 picks tag_1 and any other value picks tag_2, so 0 and 3 both touch tag_2.
     */
    fun renameTag(tagIdx: Int, oldName: String, newTagName: String?) {
        openDatabase()
        val tagColumnName: String
        tagColumnName = if (tagIdx == 1) "tag_1" else "tag_2"
        val tagUpdateValues = ContentValues()
        tagUpdateValues.put(tagColumnName, newTagName)
        database.update("Table_Main", tagUpdateValues, "$tagColumnName = ?", arrayOf(oldName))
        closeDatabase()
    }

    /**
     * Counts all Table_Main rows by fetching their ids. Unlike countAllCards, it uses only this
     * DAO's database and applies no filter.
     */
    fun countCards(): Int {
        openDatabase()
        val cursor = database.query("Table_Main", arrayOf<String?>("_id"),
                null, null, null, null, null)
        val count = cursor.count
        cursor.close()
        closeDatabase()
        return count
    }

    /**
     * Counts rows whose tagAlias column equals tagName exactly. tagAlias is placed into the SQL as
     * a column name, so it must be a real column such as tag_1 or tag_2.
     */
    fun countCardsWithTag(tagAlias: String, tagName: String): Int {
        openDatabase()
        val cursor = database.query("Table_Main", arrayOf<String>(tagAlias),
                "$tagAlias = ?", arrayOf<String?>(tagName), null, null, null)
        val count = cursor.count
        cursor.close()
        closeDatabase()
        return count
    }

    /**
     * All custom label names in table order, duplicates included.
     */
    fun getCustomLabels(): ArrayList<String> {
        openDatabase()
        val customLabels = ArrayList<String>()
        val cursor = database.query("custom_labels",
                arrayOf<String>("custom_label_name"), null, null, null, null, null)
        while (cursor.moveToNext()) customLabels.add(cursor.getString(cursor.getColumnIndex("custom_label_name")))
        cursor.close()
        closeDatabase()
        return customLabels
    }

    /**
     * Appends a label. No duplicate check is made here.
     */
    fun addCustomLabel(labelName: String?) {
        openDatabase()
        val labelValues = ContentValues()
        labelValues.put("custom_label_name", labelName)
        database.insert("custom_labels", "_id", labelValues)
        labelValues.clear()
        closeDatabase()
    }

    /**
     * Returns the full card with this _id as built by cardFromCursor, or null when no row matches.
     */
    fun getCard(cardId: String): SearchCard? {
        openDatabase()
        val cursor = database.query("Table_Main", null, "_id = ?",
                arrayOf<String>(cardId), null, null, null)
        var card: SearchCard? = null
        if (cursor.count != 0) {
            cursor.moveToFirst()
            card = cardFromCursor(cursor)
        }
        cursor.close()
        closeDatabase()
        return card
    }

    /**
     * Largest card_file_id in Table_Main, or 0 when the table is empty. When the largest value is
     * Int.MAX_VALUE the result is 0, not the next lower value: ids 3 and 7 give 7, but 3 and
     * Int.MAX_VALUE give 0.
     */
    val maxCardFileId: Int
        get() {
            openDatabase()
            val cursor = database.query("Table_Main", arrayOf<String>("card_file_id"),
                    null, null, null, null, "card_file_id")
            // moveToLast on an ascending sort reaches the largest id. On an empty cursor it
            // returns false, which is why the count is checked before reading.
            cursor.moveToLast()
            var uid = 0
            if (cursor.getCount() != 0) {
                val last = cursor.getInt(cursor.getColumnIndex("card_file_id"))
                if (last != Int.MAX_VALUE) uid = last
            }
            cursor.close()
            closeDatabase()
            return uid
        }

    /**
     * Rebuilds a SearchCard from a positioned cursor. Each column goes back to the field that
     * toContentValues takes it from (tag_1 to organization, card_phone_1 to address, site_address
     * to phone, and so on). A change to one mapping must be mirrored in the other for a card to
     * round-trip. The cursor must hold all these columns, which getCard ensures by selecting every
     * column.
     */
    private fun cardFromCursor(cursor: Cursor): SearchCard {
        val card = SearchCard()
        card.id = cursor.getLong(cursor.getColumnIndex("_id"))
        card.name = cursor.getString(cursor.getColumnIndex("name"))
        card.groupId = cursor.getInt(cursor.getColumnIndex("categories_id"))
        card.cardId = cursor.getInt(cursor.getColumnIndex("card_file_id"))
        card.organization = cursor.getString(cursor.getColumnIndex("tag_1"))
        card.officePosition = cursor.getString(cursor.getColumnIndex("tag_2"))
        card.address = cursor.getString(cursor.getColumnIndex("card_phone_1"))
        card.note = cursor.getString(cursor.getColumnIndex("card_phone_2"))
        card.title = cursor.getString(cursor.getColumnIndex("note"))
        card.rank = cursor.getShort(cursor.getColumnIndex("card_fav_flag"))
        card.email = cursor.getString(cursor.getColumnIndex("card_phone_3"))
        card.fax = cursor.getString(cursor.getColumnIndex("email"))
        card.phone = cursor.getString(cursor.getColumnIndex("site_address"))
        card.mobile = cursor.getString(cursor.getColumnIndex("organization"))
        card.website = cursor.getString(cursor.getColumnIndex("office_position"))
        card.tag = cursor.getString(cursor.getColumnIndex("address"))
        return card
    }

    /**
     * Turns a SearchCard into a full row for insert or update. Every column except _id is set, so
     * updateCard overwrites all of them.
     */
    private fun toContentValues(card: SearchCard): ContentValues {
        val cardValues = ContentValues()
        cardValues.put("name", card.name)
        cardValues.put("categories_id", card.groupId)
        cardValues.put("tag_1", card.organization)
        cardValues.put("tag_2", card.officePosition)
        cardValues.put("card_file_id", card.cardId)
        cardValues.put("card_phone_1", card.address)
        cardValues.put("card_phone_2", card.note)
        cardValues.put("card_phone_3", card.email)
        cardValues.put("email", card.fax)
        cardValues.put("site_address", card.phone)
        cardValues.put("organization", card.mobile)
        cardValues.put("office_position", card.website)
        cardValues.put("address", card.tag)
        cardValues.put("note", card.title)
        cardValues.put("card_fav_flag", card.rank)
        // An unset field is stored as "", not NULL: readers decode and measure every column
        cardValues.keySet().filter { cardValues.get(it) == null }.forEach { cardValues.put(it, "") }
        return cardValues
    }

    /**
     * Inserts the card and returns its new _id, or -1 on failure. That id is the key the side
     * tables use: deleteCard removes side rows by the same value that insertSocialLinks and
     * insertOcrText receive as cardId.
     */
    fun insertCard(card: SearchCard): Long {
        openDatabase()
        val cardValues = toContentValues(card)
        val insertedId = database.insert("Table_Main", "name", cardValues)
        closeDatabase()
        return insertedId
    }

    /**
     * Overwrites every column of the row with this _id from the card. Nothing happens when no row
     * matches.
     */
    fun updateCard(cardId: String, card: SearchCard) {
        openDatabase()
        val cardValues = toContentValues(card)
        database.update("Table_Main", cardValues,
                "_id = ?", arrayOf<String>(cardId))
        closeDatabase()
    }

    /**
     * Exact, case-sensitive comparison against every card name. It opens the database itself
     * because cardNames does not, and it closes the database on both the found and the not-found
     * path.
     */
    fun hasCardNamed(name: String): Boolean {
        openDatabase()
        val cardNames = cardNames
        for (cardName in cardNames) {
            if (cardName.equals(name)) {
                closeDatabase()
                return true
            }
        }
        closeDatabase()
        return false
    }

    /**
     * Drops Filtered_cards and recreates it empty from CardDatabaseHelper.createTableSql, so any
     * earlier filter result is gone before a new one is written.
     */
    fun recreateFilteredCards() {
        openDatabase()
        database.execSQL("DROP TABLE IF EXISTS Filtered_cards")
        database.execSQL(CardDatabaseHelper.createTableSql("Filtered_cards"))
        closeDatabase()
    }

    /**
     * Changes only the name column of one card.
     */
    fun renameCard(cardId: String, newCardName: String?) {
        openDatabase()
        val cardUpdateValues = ContentValues()
        cardUpdateValues.put("name", newCardName)
        database.update("Table_Main", cardUpdateValues, "_id = ?", arrayOf<String?>(cardId))
        closeDatabase()
    }

    /**
     * Adds one OCR text row for the card, and repeated calls add further rows rather than
     * replacing. tab_ocr_text must already exist, as made by createTable.
     */
    fun insertOcrText(cardId: Long, ocrText: String?) {
        openDatabase()
        val contentValues = ContentValues()
        contentValues.put("oct_text_card_id", cardId)
        contentValues.put("oct_text", ocrText)
        database.insert("tab_ocr_text", "_id", contentValues)
        closeDatabase()
    }

    /**
     * labels must hold at least three entries. Any beyond the third are ignored. A row the card
     * already has is replaced, so each card keeps a single label row (readers take the first).
     */
    fun insertPhoneLabels(cardId: Int, labels: Array<String>) {
        openDatabase()
        database.delete("phone_labels", "pl_card_id = ?", arrayOf(cardId.toString()))
        val contentValues = ContentValues()
        contentValues.put("pl_card_id", cardId)
        contentValues.put("phone_label_1", labels[0])
        contentValues.put("phone_label_2", labels[1])
        contentValues.put("phone_label_3", labels[2])
        database.insert("phone_labels", "_id", contentValues)
        contentValues.clear()
        closeDatabase()
    }

    /**
     * Replaces the three labels on the card's existing phone_labels rows. Unlike
     * insertPhoneLabels, it creates nothing when the card has no row yet. labels needs at least
     * three entries.
     */
    fun updatePhoneLabels(id: String, labels: Array<String>) {
        openDatabase()
        val contentValues = ContentValues()
        contentValues.put("phone_label_1", labels[0])
        contentValues.put("phone_label_2", labels[1])
        contentValues.put("phone_label_3", labels[2])
        database.update("phone_labels", contentValues,
                "pl_card_id = ?", arrayOf<String>(id))
        contentValues.clear()
        closeDatabase()
    }

    /**
     * Returns label 1, 2 or 3 of the card's first phone_labels row for phoneIndex 0, 1 or 2. Any
     * other index, or a card without a row, gives "".
     */
    fun getPhoneLabel(cardId: String, phoneIndex: Int): String {
        openDatabase()
        val cursor = database.query("phone_labels", null,
                "pl_card_id = ?", arrayOf<String>(cardId), null, null, null)
        var result = ""
        if (cursor.getCount() != 0) {
            cursor.moveToFirst()
            when (phoneIndex) {
                0 -> result = cursor.getString(cursor.getColumnIndex("phone_label_1"))
                1 -> result = cursor.getString(cursor.getColumnIndex("phone_label_2"))
                2 -> result = cursor.getString(cursor.getColumnIndex("phone_label_3"))
            }
        }
        cursor.close()
        closeDatabase()
        return result
    }

    /**
     * Writes one tab_sn_links row per link, in list order, each holding the card id, the network
     * id and the link text. The values are cleared between rows. An empty list opens and closes
     * without writing.
     */
    fun insertSocialLinks(cardId: Long, links: ArrayList<SocialLinks>) {
        openDatabase()
        val contentValues = ContentValues()
        val numLinks = links.size
        for (l in 0 until numLinks) {
            contentValues.put("link_card_id", cardId)
            contentValues.put("link_sn_id", links[l].id)
            contentValues.put("link_value", links[l].link)
            database.insert("tab_sn_links", "_id", contentValues)
            contentValues.clear()
        }
        closeDatabase()
    }

    /**
     * Removes all social links of the card. Calling it before insertSocialLinks replaces the
     * card's link set instead of adding to it.
     */
    fun deleteSocialLinks(cardId: String) {
        openDatabase()
        database.delete("tab_sn_links", "link_card_id = ?", arrayOf<String>(cardId))
        closeDatabase()
    }

    /**
     * Adds one extra-email row per call. The getters read only the card's first row, while the
     * setters update every row of that card.
     */
    fun insertExtraEmails(cardId: Long, mailPersonal: String?, mailOther: String?) {
        openDatabase()
        val contentValues = ContentValues()
        contentValues.put("emails_card_id", cardId)
        contentValues.put("email_personal", mailPersonal)
        contentValues.put("email_other", mailOther)
        database.insert("tab_extra_emails", "_id", contentValues)
        closeDatabase()
    }

    /**
     * Returns the card's links in table order as SocialLinks(network id, link), or an empty list
     * for a card with none. Both branches close the cursor and the database before the return.
     */
    fun getSocialLinks(cardId: Long): ArrayList<SocialLinks> {
        openDatabase()
        val socialLinks = ArrayList<SocialLinks>()
        val cursor = database.query("tab_sn_links", null,
                "link_card_id = ?", arrayOf<String>(cardId.toString()),
                null, null, null)
        if (cursor.count == 0) {
            cursor.close()
            closeDatabase()
        } else {
            cursor.moveToFirst()
            val numLinks = cursor.count
            for (y in 0 until numLinks) {
                val networkId = cursor.getInt(cursor.getColumnIndex("link_sn_id"))
                val link = cursor.getString(cursor.getColumnIndex("link_value"))
                socialLinks.add(SocialLinks(networkId, link))
                cursor.moveToNext()
            }
            cursor.close()
            closeDatabase()
        }
        return socialLinks
    }

    /**
     * All tab_sn_names rows as SocialData(id, name, address) in table order, with the cursor
     * advanced once per counted row.
     */
    val socialNetworks: ArrayList<SocialData>
        get() {
            openDatabase()
            val socialDataList = ArrayList<SocialData>()
            val cursor = database.query("tab_sn_names", null, null, null, null, null, null)
            cursor.moveToFirst()
            val numSN = cursor.getCount()
            for (p in 0 until numSN) {
                val id = cursor.getInt(cursor.getColumnIndex("_id"))
                val name = cursor.getString(cursor.getColumnIndex("sn_name"))
                val address = cursor.getString(cursor.getColumnIndex("sn_address"))
                val socialData = SocialData(id, name, address)
                socialDataList.add(socialData)
                cursor.moveToNext()
            }
            cursor.close()
            closeDatabase()
            return socialDataList
        }

    /**
     * Seeds tab_sn_names with six networks, pairing names and addresses by index, so both arrays
     * must keep the same length and order. It does not open the database. It writes through the
     * connection createTable already holds, then closes that database handle and leaves the helper
     * to createTable's closeDatabase.
     */
    fun insertDefaultSocialNetworks() {
        val names = arrayOf<String>("Facebook", "Instagram", "Twitter", "LinkedIn", "ВКонтакте", "Одноклассники")
        val addresses = arrayOf<String>("www.facebook.com/", "www.instagram.com/", "www.twitter.com/", "www.linkedin.com/", "www.vk.com/", "www.ok.ru/")
        val contentValues = ContentValues()
        val numSN = names.size
        for (b in 0 until numSN) {
            contentValues.put("sn_name", names[b])
            contentValues.put("sn_address", addresses[b])
            database.insert("tab_sn_names", "_id", contentValues)
            contentValues.clear()
        }
        if (database.isOpen) database.close()
    }

    /**
     * Returns email_other from the card's first extra-email row. No row and a NULL value both give
     * "".
     */
    fun getOtherEmail(cardId: String): String {
        openDatabase()
        val cursor = database.query("tab_extra_emails", null,
                "emails_card_id = ?", arrayOf<String>(cardId), null, null, null)
        var result = ""
        if (cursor.getCount() != 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndex("email_other")) ?: ""
        }
        cursor.close()
        closeDatabase()
        return result
    }

    /**
     * Sets email_other on the rows whose emails_card_id equals catId. When the card has no row,
     * nothing is written, so insertExtraEmails has to run first.
     */
    fun setOtherEmail(catId: String, mailOther: String?) {
        openDatabase()
        val contentValues = ContentValues()
        contentValues.put("email_other", mailOther)
        database.update("tab_extra_emails", contentValues,
                "emails_card_id = ?", arrayOf<String>(catId))
        closeDatabase()
    }

    /**
     * Returns email_personal from the card's first extra-email row. No row and a NULL value both
     * give "".
     */
    fun getPersonalEmail(cardId: String): String {
        openDatabase()
        val cursor = database.query("tab_extra_emails", null,
                "emails_card_id = ?", arrayOf<String>(cardId), null, null, null)
        var result = ""
        if (cursor.getCount() != 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndex("email_personal")) ?: ""
        }
        cursor.close()
        closeDatabase()
        return result
    }

    /**
     * Sets email_personal on the card's existing extra-email rows and creates no row when there is
     * none.
     */
    fun setPersonalEmail(catId: String, mailPersonal: String?) {
        openDatabase()
        val contentValues = ContentValues()
        contentValues.put("email_personal", mailPersonal)
        database.update("tab_extra_emails", contentValues,
                "emails_card_id = ?", arrayOf<String>(catId))
        closeDatabase()
    }

    /**
     * True only when the card's first Vertical_flags row holds 1. Any other value, or no row,
     * gives false.
     */
    fun isVerticalFlagSet(cardId: String): Boolean {
        openDatabase()
        val cursor = database.query("Vertical_flags", null,
                "vf_card_id = ?", arrayOf<String>(cardId), null, null, null)
        if (cursor.getCount() != 0) {
            cursor.moveToFirst()
            val checked = cursor.getInt(cursor.getColumnIndex("vf_value"))
            if (checked == 1) {
                cursor.close()
                closeDatabase()
                return true
            }
        }
        cursor.close()
        closeDatabase()
        return false
    }

    /**
     * Works as an upsert: it looks the card up first, updates vf_value when a row exists, and
     * otherwise inserts one. Repeated calls therefore keep one row per card. The lookup cursor
     * stays open across the write and is closed after it.
     */
    fun setVerticalFlag(cardId: String, flagValue: Int) {
        openDatabase()
        val contentValues = ContentValues()
        contentValues.put("vf_value", flagValue)
        val cursor = database.query("Vertical_flags", null,
                "vf_card_id = ?", arrayOf<String>(cardId), null, null, null)
        if (cursor.getCount() != 0) {
            database.update("Vertical_flags", contentValues,
                    "vf_card_id = ?", arrayOf<String>(cardId))
        } else {
            // vf_card_id is added only on insert. The update branch matches the row by that column
            // instead.
            contentValues.put("vf_card_id", cardId)
            database.insert("Vertical_flags", "_id", contentValues)
        }
        cursor.close()
        contentValues.clear()
        closeDatabase()
    }

    /**
     * Position of the category in the list as sorted for the alias, using the same sort as
     * getCategories, or -1 when the category is absent. If the ids sort as 3, 1, 7, catId 7 gives
     * index 2.
     */
    fun indexOfCategory(catId: Int, sortOrderAlias: String): Int {
        openDatabase()
        val categoriesSortCol = getCategorySortColumn(sortOrderAlias)
        val groupCursor = database.query("Categories_list", null, null, null, null, null, categoriesSortCol)
        groupCursor.moveToFirst()
        val numAllCat = groupCursor.getCount()
        for (q in 0 until numAllCat) {
            if (groupCursor.getInt(groupCursor.getColumnIndex("_id")) == catId) {
                groupCursor.close()
                closeDatabase()
                return q
            }
            groupCursor.moveToNext()
        }
        groupCursor.close()
        closeDatabase()
        return -1
    }

    /**
     * Changes only category_name. No check against existing names is made here;
     * hasCategoryIgnoreCase can do that beforehand.
     */
    fun renameCategory(catId: String, newName: String?) {
        openDatabase()
        val categoryUpdateValues = ContentValues()
        categoryUpdateValues.put("category_name", newName)
        database.update("Categories_list", categoryUpdateValues, "_id = ?", arrayOf<String?>(catId))
        closeDatabase()
    }

    /**
     * Runs one SQL statement on its own connection. execSQL returns no rows, so this suits writes
     * and schema changes.
     */
    fun execute(sql: String?) {
        openDatabase()
        database.execSQL(sql)
        closeDatabase()
    }

    /**
     * Builds a new helper on every call. Each call must be paired with closeDatabase.
     * A DAO given its helper reopens that one instead.
     */
    fun openDatabase() {
        if (context != null)
            cardsDataBase = CardDatabaseHelper(context, dbName, 5)
        database = cardsDataBase.getWritableDatabase()!!
    }

    /**
     * Closes the database and then its helper. database is not usable again until openDatabase
     * runs.
     */
    fun closeDatabase() {
        database.close()
        cardsDataBase.close()
    }

    /**
     * Maps a sort alias to a Table_Main column: "2" sorts by _id, and anything else, null
     * included, sorts by name.
     */
    fun getCardSortColumn(sortOrder: String?): String {
        var cardsSortCol = "name"
        try {
            // "1" --- SORT BY NAME
            if (sortOrder.equals("2")) cardsSortCol = "_id"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cardsSortCol
    }

    /**
     * Maps a sort alias to a Categories_list column. Alias "2" sorts by category_color when the
     * first row's colour is non-null, and by _id when it is null. Every other alias, null
     * included, sorts by category_name. It queries database directly, so it must run between
     * openDatabase and closeDatabase, as its callers in this class do.
     */
    fun getCategorySortColumn(sortOrder: String?): String? {
        var categoriesSortCol: String = "category_name"
        try {
            // 1 --- SORT BY NAME, 2 --- SORT BY COLOR
            if (sortOrder.equals("2")) {
                // use closes the cursor also when the read throws.
                database.query("Categories_list", arrayOf<String?>(
                        "category_color"), null, null, null, null, null).use { cursor ->
                    cursor.moveToFirst()
                    val colors = cursor.getString(cursor.getColumnIndex("category_color"))
                    categoriesSortCol = if (colors != null) "category_color" else "_id"
                }
            }
        } catch (e: Exception) {
            // Any failure, such as an empty table whose first row cannot be read, is logged and
            // leaves category_name as the column.
            e.printStackTrace()
        }
        return categoriesSortCol
    }

    /**
     * Creates one of seven side tables by name. Each has an autoincrement _id plus the columns the
     * methods above read and write. CREATE TABLE fails in SQLite when the table already exists, so
     * a caller should check hasTable first.
     */
    fun createTable(tabName: String?) {
        openDatabase()
        val createSQL: String
        when (tabName) {
            "phone_labels" -> {
                createSQL = ("CREATE TABLE phone_labels"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pl_card_id INTEGER, phone_label_1 VARCHAR(25), " +
                        "phone_label_2 VARCHAR(25), phone_label_3 VARCHAR(25)); ")
            }

            "tab_extra_emails" -> {
                createSQL = ("CREATE TABLE tab_extra_emails"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, emails_card_id INTEGER, email_personal VARCHAR(50), " +
                        "email_other VARCHAR(50)); ")
            }

            "tab_sn_names" -> {
                createSQL = ("CREATE TABLE tab_sn_names"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sn_name VARCHAR(25), sn_address VARCHAR(25)); ")
            }

            "tab_sn_links" -> {
                createSQL = ("CREATE TABLE tab_sn_links"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, link_card_id INTEGER, link_sn_id INTEGER, link_value VARCHAR(25)); ")
            }

            "Vertical_flags" -> {
                createSQL = ("CREATE TABLE Vertical_flags"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, vf_card_id INTEGER, vf_value TINYINT); ")
            }

            "tab_ocr_text" -> {
                createSQL = ("CREATE TABLE tab_ocr_text"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oct_text_card_id INTEGER, oct_text VARCHAR(450)); ")
            }

            "custom_labels" -> {
                createSQL = ("CREATE TABLE custom_labels"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, custom_label_name VARCHAR(25)); ")
            }

            else -> createSQL = ""
        }
        if (tabName.isNullOrEmpty()) throw IllegalArgumentException("createTable : unreachable table name")
        database.execSQL(createSQL)
        // Seeding runs before closeDatabase because insertDefaultSocialNetworks writes through the
        // database that is still open here.
        if ("tab_sn_names" == tabName) insertDefaultSocialNetworks()
        closeDatabase()
    }
}
