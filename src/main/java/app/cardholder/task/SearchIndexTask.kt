/*
 * Rebuilds the search index from scratch. doInBackground drops and recreates Table_Main in the
 * search database, then loadCards copies every card from the work database with group id 0 and
 * from the personal database with group id 1. fillCardValues turns each cursor row into one index
 * row and decodes the organization, position and address fields. The search database opened in
 * doInBackground stays open through both loads and is closed in onPostExecute, after the listener
 * runs.
 */
package app.cardholder.task

import android.app.Activity
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask

import app.cardholder.util.AppConstants
import app.cardholder.util.CardUtils
import app.database.CardDatabaseHelper
import app.database.SearchDatabaseHelper

import java.lang.ref.WeakReference

class SearchIndexTask(mActivity: Activity
) : AsyncTask<SearchDatabaseHelper, Void, Void>() {

  /**
   * Held weakly so the task does not keep the activity alive; if the activity is gone, loadCards
   * skips that database and its group is left out of the index.
   */
  private val activityRef: WeakReference<Activity> = WeakReference(mActivity)
  private lateinit var searchDataBase: SearchDatabaseHelper
  private lateinit var sqlSearchDB: SQLiteDatabase
  var listener: SearchFinishedListener? = null

  interface SearchFinishedListener {
    fun onTaskFinished()
  }

  fun setOnSearchFinishedListener(listener: SearchFinishedListener?) {
    this.listener = listener
  }

  override fun doInBackground(vararg args: SearchDatabaseHelper): Void? {

    searchDataBase = args[0]
    sqlSearchDB = searchDataBase.writableDatabase

    // Dropping the table first means cards deleted since the last run leave no stale rows.
    sqlSearchDB.execSQL("DROP TABLE IF EXISTS Table_Main")
    sqlSearchDB.execSQL(SearchDatabaseHelper.getCreateMainTableSql())

    loadCards(AppConstants.workDbName, 0)
    loadCards(AppConstants.personalDbName, 1)

    return null
  }

  override fun onPostExecute(result: Void?) {
    super.onPostExecute(result)
    listener?.onTaskFinished()
    sqlSearchDB.close()
    searchDataBase.close()
  }

  /**
   * Opens the named card database at version 5, reads all cards ordered by _id and inserts one
   * search row per card, reusing a single ContentValues that is cleared after each row.
   */
  private fun loadCards (dbName: String, searchGroupId: Int) {
    val activity: Activity? = activityRef.get()
    if (activity != null) {
      val context = activity.applicationContext
      val cardsDataBase = CardDatabaseHelper(context, dbName, 5)
      val db = cardsDataBase.readableDatabase
      val allCardsToIndex = db.query(
        "Table_Main", arrayOf(
          "_id", "name",
          "organization", "office_position", "address",
          "note"
        ), null, null, null, null, "_id"
      )

      val contentValues = ContentValues()
      while (allCardsToIndex.moveToNext()) {
        contentValues.put("group_id", searchGroupId)
        fillCardValues(allCardsToIndex, contentValues)
        sqlSearchDB.insert("Table_Main", "_id", contentValues)
        contentValues.clear()
      }
      allCardsToIndex.close()
      db.close()
      cardsDataBase.close()
    }
  }

  /**
   * Null becomes an empty string, so a missing field is stored as "" and not as null.
   */
  private fun decryptOrEmpty(value: String?): String {
    return if (value != null) CardUtils.decryptField(value) else ""
  }

  private fun fillCardValues(allCardsToIndex: Cursor, contentValues: ContentValues) {
    val cardId = allCardsToIndex.getLong(allCardsToIndex.getColumnIndex("_id"))
    contentValues.put("card_id", cardId)
    contentValues.put("name", allCardsToIndex.getString(allCardsToIndex.getColumnIndex("name")))
    contentValues.put(
      "organization",
      decryptOrEmpty(
        allCardsToIndex.getString(
          allCardsToIndex.getColumnIndex(
            "organization")
        )
      )
    )
    contentValues.put(
      "office_position",
      decryptOrEmpty(
        allCardsToIndex.getString(
          allCardsToIndex.getColumnIndex(
            "office_position")
        )
      )
    )
    contentValues.put(
      "address",
      decryptOrEmpty(
        allCardsToIndex.getString(
          allCardsToIndex.getColumnIndex(
            "address")
        )
      )
    )
    // The note is copied as stored, without decoding, and null is turned into "".
    val cardNotes: String? = allCardsToIndex.getString(allCardsToIndex.getColumnIndex("note"))
    if (cardNotes != null) contentValues.put("note", cardNotes)
    else contentValues.put("note", "")
  }
}
