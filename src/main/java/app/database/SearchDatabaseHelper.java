/*
 * Opens or creates the search database at version 1 and builds the recent-search table the first
 * time the file is created. It also supplies the SQL for the card table as a string, but onCreate
 * does not run that statement itself. Upgrades only log and change no schema.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class SearchDatabaseHelper extends SQLiteOpenHelper implements BaseColumns {
    private static final String DATABASE_NAME = "search.db";
    private static final int DATABASE_VERSION = 1;

    public SearchDatabaseHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(
                "CREATE TABLE Recent_Search_cards (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "main_table_id INTEGER, " +
                        "group_id INTEGER, " +
                        "field_value VARCHAR(100)); "
        );

    }

    public static String getCreateMainTableSql(){
        return "CREATE TABLE Table_Main (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "group_id INTEGER, " +
                "card_id INTEGER, " +
                "name VARCHAR(100), " +
                "organization VARCHAR(25), " +
                "office_position VARCHAR(50), " +
                "address VARCHAR(50), " +
                "note VARCHAR(150)); ";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("MyLog", "onUpgrade ");
    }
}
