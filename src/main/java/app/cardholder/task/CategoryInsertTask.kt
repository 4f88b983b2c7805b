/*
 * Seeds two card databases, work then personal, each with four category rows and the default
 * social networks, on a background thread, then notifies the listener on the main thread.
 * doInBackground reads its inputs by position from args and closes each database and its helper
 * right after seeding it, so those helpers are not reused afterwards.
 */
package app.cardholder.task

import android.content.ContentValues
import android.os.AsyncTask

import app.cards.dao.CardsDao
import app.database.CardDatabaseHelper

class CategoryInsertTask: AsyncTask<Any, Void, Void>() {

  lateinit var workCardsDataBase: CardDatabaseHelper
  lateinit var persCardsDataBase: CardDatabaseHelper
  var listener: TaskFinishedListener? = null

  interface TaskFinishedListener {
    fun onTaskFinished()
  }

  /**
   * args must be, in order, the work helper, the personal helper, the work category names and the
   * personal category names; each name array needs at least four entries.
   */
  override fun doInBackground(vararg args: Any?): Void? {
    workCardsDataBase = args[0] as CardDatabaseHelper
    persCardsDataBase = args[1] as CardDatabaseHelper
    val workCategories: Array<String> = args[2] as Array<String>

    val db = workCardsDataBase.writableDatabase
    val contentValues = ContentValues()
    // Colors are stored as text counted from one, so i = 0 is saved with color "1" and i = 3 with
    // color "4".
    for (i in 0..3) {
      contentValues.put("category_name", workCategories[i])
      contentValues.put("category_color", (i + 1).toString())
      db.insert("Categories_list", "category_name", contentValues)
      contentValues.clear()
    }

    val workCardsDao = CardsDao(workCardsDataBase)
    workCardsDao.insertDefaultSocialNetworks()

    db.close()
    workCardsDataBase.close()

    val personCategories: Array<String> = args[3] as Array<String>

    val personalDb = persCardsDataBase.writableDatabase
    for (i in 0..3) {
      contentValues.put("category_name", personCategories[i])
      contentValues.put("category_color", (i + 1).toString())
      personalDb.insert("Categories_list", "category_name", contentValues)
      contentValues.clear()
    }

    val personalCardsDao = CardsDao(persCardsDataBase)
    personalCardsDao.insertDefaultSocialNetworks()

    personalDb.close()
    persCardsDataBase.close()

    return null
  }

  override fun onPostExecute(result: Void?) {
    super.onPostExecute(result)
    listener?.onTaskFinished()
  }
}
