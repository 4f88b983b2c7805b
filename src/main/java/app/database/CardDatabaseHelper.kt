/*
 * Builds and migrates the SQLite schema for stored cards. On a fresh install onCreate runs once
 * and creates the main card table from createTableSql plus ten side tables. On an existing
 * database onUpgrade picks one migration by its exact old and new version pair. Each migration
 * adds columns to Table_Main inside one transaction, then fills those columns on every existing
 * row, so old rows hold empty strings and false rather than NULL.
 */
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import android.util.Log

/**
 * The null CursorFactory gives default cursors. The version passed in decides whether
 * SQLiteOpenHelper calls onCreate for a new file or onUpgrade for an older one. Implementing
 * BaseColumns only brings in the _ID and _COUNT column-name constants.
 */
class CardDatabaseHelper(context: Context?,
                         name: String?, version: Int) :
        SQLiteOpenHelper(context, name, null, version), BaseColumns {

    /**
     * A new database skips onUpgrade, so this schema must already hold every column the migrations
     * add; createTableSql already includes the v5 columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Only the card table is built from the shared companion builder, so its definition can be
        // reused outside this helper.
        db.execSQL(createTableSql("Table_Main"))

        // The side tables hold card ids in plain INTEGER columns with no foreign key, so nothing
        // in this schema removes their rows when a card row is deleted.
        db.execSQL("CREATE TABLE Categories_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_color INTEGER, category_name VARCHAR(50)); ")
        db.execSQL("CREATE TABLE Vertical_flags (_id INTEGER PRIMARY KEY AUTOINCREMENT, vf_card_id INTEGER, vf_value TINYINT); ")
        db.execSQL("CREATE TABLE phone_labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, pl_card_id INTEGER, phone_label_1 VARCHAR(25), phone_label_2 VARCHAR(25), phone_label_3 VARCHAR(25)); ")
        db.execSQL("CREATE TABLE custom_labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, custom_label_name VARCHAR(25)); ")
        db.execSQL("CREATE TABLE tab_sn_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, sn_name VARCHAR(25), sn_address VARCHAR(25)); ")
        db.execSQL("CREATE TABLE tab_sn_links (_id INTEGER PRIMARY KEY AUTOINCREMENT, link_card_id INTEGER, link_sn_id INTEGER, link_value VARCHAR(25)); ")
        db.execSQL("CREATE TABLE tab_ocr_text (_id INTEGER PRIMARY KEY AUTOINCREMENT, oct_text_card_id INTEGER, oct_text VARCHAR(450)); ")
        db.execSQL("CREATE TABLE tab_extra_emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, emails_card_id INTEGER, email_personal VARCHAR(50), email_other VARCHAR(50)); ")
        db.execSQL("CREATE TABLE tab_tags_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_name VARCHAR(25)); ")
        db.execSQL("CREATE TABLE tab_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, tab_tag_id INTEGER, tag_card_id INTEGER); ")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int,
                           newVersion: Int) {

        Log.i("MyLog", "onUpgrade ")
        // The branches test exact pairs, so at most one runs. For example, oldVersion 3 and
        // newVersion 5 fails the first two tests and runs only upgradeFrom3To5. Any pair not
        // listed changes nothing here.
        if (oldVersion == 3 && newVersion == 4){
            upgradeFrom3To4(db)
        }
        if (oldVersion == 4 && newVersion == 5){
            upgradeFrom4To5(db)
        }
        if (oldVersion == 3 && newVersion == 5){
            upgradeFrom3To5(db)
        }
    }

    fun upgradeFrom3To4(db: SQLiteDatabase) {
        Log.i("MyLog", "Upgrade from v.3 to v.4")
        // If any statement below throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back every added column, leaving the database at version 3.
        db.beginTransaction()
        try {
            db.execSQL("alter table Table_Main add column card_phone_1 VARCHAR(25);")
            db.execSQL("alter table Table_Main add column card_phone_2 VARCHAR(25);")
            db.execSQL("alter table Table_Main add column card_fav_flag BOOLEAN;")

            val cv = ContentValues()
            cv.put("card_phone_1", "")
            cv.put("card_phone_2", "")
            // SQLite has no boolean type, so ContentValues binds false as 0 in the BOOLEAN column.
            cv.put("card_fav_flag", false)

            // A null where clause updates every row. New columns are NULL on existing rows until
            // this fills them.
            db.update("Table_Main", cv, null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies the 3→4 and 4→5 column additions together in one transaction, so a failure leaves
     * none of the nine columns behind.
     */
    fun upgradeFrom3To5(db: SQLiteDatabase){
        Log.i("MyLog", "Upgrade from v.3 to v.5")
        db.beginTransaction()
        try {
            db.execSQL("alter table Table_Main add column card_phone_1 VARCHAR(25);")
            db.execSQL("alter table Table_Main add column card_phone_2 VARCHAR(25);")
            db.execSQL("alter table Table_Main add column card_fav_flag BOOLEAN;")
            db.execSQL("alter table Table_Main add column card_phone_3 VARCHAR(25);")
            db.execSQL("alter table Table_Main add column email VARCHAR(50);")
            db.execSQL("alter table Table_Main add column site_address VARCHAR(50);")
            db.execSQL("alter table Table_Main add column organization VARCHAR(25);")
            db.execSQL("alter table Table_Main add column office_position VARCHAR(25);")
            db.execSQL("alter table Table_Main add column address VARCHAR(50);")

            val cv = ContentValues()
            cv.put("card_phone_1", "")
            cv.put("card_phone_2", "")
            cv.put("card_fav_flag", false)
            cv.put("card_phone_3", "")
            cv.put("email", "")
            cv.put("site_address", "")
            cv.put("organization", "")
            cv.put("office_position", "")
            cv.put("address", "")

            db.update("Table_Main", cv, null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Assumes the v4 columns already exist and adds only the six later ones, then sets them to
     * empty text on every row.
     */
    fun upgradeFrom4To5(db: SQLiteDatabase) {
        Log.i("MyLog", "Upgrade from v.4 to v.5")
        db.beginTransaction()
        try {
            db.execSQL("alter table Table_Main add column card_phone_3 VARCHAR(25);")
            db.execSQL("alter table Table_Main add column email VARCHAR(50);")
            db.execSQL("alter table Table_Main add column site_address VARCHAR(50);")
            db.execSQL("alter table Table_Main add column organization VARCHAR(25);")
            db.execSQL("alter table Table_Main add column office_position VARCHAR(25);")
            db.execSQL("alter table Table_Main add column address VARCHAR(50);")

            val cv = ContentValues()
            cv.put("card_phone_3", "")
            cv.put("email", "")
            cv.put("site_address", "")
            cv.put("organization", "")
            cv.put("office_position", "")
            cv.put("address", "")

            db.update("Table_Main", cv, null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {

        /**
         * Returns the full CREATE statement for any table name. For example,
         * createTableSql("Table_Main") yields "CREATE TABLE Table_Main (_id INTEGER PRIMARY KEY
         * AUTOINCREMENT, categories_id INTEGER, name VARCHAR(100), …, note VARCHAR(150)); ", where
         * _id comes from BaseColumns._ID.
         */
        fun createTableSql(tableName: String): String {
            return "CREATE TABLE " + tableName + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "categories_id INTEGER, " +
                    "name VARCHAR(100), " +
                    "tag_1 VARCHAR(50), " +
                    "tag_2 VARCHAR(50), " +
                    "card_phone_1 VARCHAR(25), " +
                    "card_phone_2 VARCHAR(25), " +
                    "card_fav_flag BOOLEAN, " +
                    "card_file_id INTEGER, " +
                    "card_phone_3 VARCHAR(25), " +
                    "email VARCHAR(50), " +
                    "site_address VARCHAR(50), " +
                    "organization VARCHAR(25), " +
                    "office_position VARCHAR(50), " +
                    "address VARCHAR(50), " +
                    "note VARCHAR(150)); "
        }

    }

}
