/*
 * Reads and writes the recent-search history and looks up values from the card table, all in the
 * search database. Each public query method opens its own helper and writable connection and
 * closes both before returning, so no connection stays open between calls. Rows come back as
 * SearchResult objects that hold a group id, a card id and a text value.
 */
package app.cards.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.SearchDatabaseHelper;
import app.model.SearchResult;

import java.util.ArrayList;

public class SearchDao{
    public Context context;
    public SearchDatabaseHelper helper;
    public SQLiteDatabase database;

    public SearchDao(Context context) {
        this.context = context;
    }

    /**
     * Creates a new helper on each call; close must follow, as every method here does, or the
     * connection stays open.
     */
    public final void open() {
        helper = new SearchDatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    public final void close() {
        database.close();
        helper.close();
    }

    //deletes all recent searches from database
    public void clearRecentSearches() {
        open();
        database.delete("Recent_Search_cards", null, null);
        close();
    }

    //gets recent searches from the database
    public ArrayList<SearchResult> getRecentSearches() {
        open();
        Cursor searchResults = database.query(
                "Recent_Search_cards",
                null, null, null, null, null, "_id DESC");
        ArrayList<SearchResult> results = new ArrayList<>();
        while (searchResults.moveToNext()) {
            try {
                SearchResult row = new SearchResult();
                row.setGroupId(searchResults.getInt(searchResults.getColumnIndex("group_id")));
                row.setCardId(searchResults.getLong(searchResults.getColumnIndex("main_table_id")));
                row.setValue(searchResults.getString(searchResults.getColumnIndex("field_value")));
                results.add(row);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        searchResults.close();
        close();
        return results;
    }

    public long insertRecentSearch(ContentValues values) {
        open();
        // The "_id" null-column argument lets an empty ContentValues still insert a row;
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        long result = database.insert("Recent_Search_cards", "_id", values);
        close();
        return result;
    }

    //Queries the "Table_Main" column columnName for all entries and returns as SearchResult's.
    //Empty entries are skipped
    public ArrayList<SearchResult> queryMainTableColumn(String columnName) {
        open();
        Cursor fieldEntries = database.query(
                "Table_Main",
                new String[]{"group_id","card_id",columnName}, null,
                null, null, null, columnName);
        ArrayList<SearchResult> results = new ArrayList<>();
        while (fieldEntries.moveToNext()) {
            String fieldValue = fieldEntries.getString(fieldEntries.getColumnIndex(columnName));
            // Null and empty values are dropped, so the result has at most one entry for each row.
            if (fieldValue != null && !fieldValue.isEmpty()) {
                SearchResult row = new SearchResult();
                row.setGroupId(fieldEntries.getInt(fieldEntries.getColumnIndex("group_id")));
                row.setCardId(fieldEntries.getLong(fieldEntries.getColumnIndex("card_id")));
                row.setValue(fieldValue);
                results.add(row);
            }
        }
        fieldEntries.close();
        close();

        return results;
    }

    public void deleteRecentSearch(String value) {
        open();
        database.delete(
                "Recent_Search_cards",
                "field_value = ?", new String[] {value});
        close();
    }
}
