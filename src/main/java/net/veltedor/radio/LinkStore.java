/*
 * Stores and reads link records in the links table of the database opened by RadioDbHelper. Each
 * method fetches the helper's database itself and keeps it in the database field, so the methods
 * can be called in any order. insertLink writes one LinkItem by _id, replaceAllLinks clears the
 * table and reinserts a list through insertLink, and findLinkByName and getAllLinks rebuild
 * LinkItem objects from rows in _id order.
 */
package net.veltedor.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class LinkStore {

    RadioDbHelper dbHelper;
    SQLiteDatabase database;
    Context context;

    public LinkStore(Context inContext){
        context = inContext;
        dbHelper = new RadioDbHelper(context);
    }

    /**
     * name is passed as the selection arguments, so it must hold exactly one value for the single
     * placeholder. If several rows share the name, the one with the lowest _id is returned; with
     * no match the result is null.
     */
    public LinkItem findLinkByName(String[] name){

        database = dbHelper.getReadableDatabase();

        Cursor result = database.query("links", null, "_name = ?",
                name, null, null, "_id");
        LinkItem link = null;
        if (result.moveToNext()){
            link = new LinkItem(
                    result.getInt(result.getColumnIndex("_id")),
                    result.getString(result.getColumnIndex("_name")),
                    result.getString(result.getColumnIndex("_link_url")),
                    result.getString(result.getColumnIndex("_logo_link")),
                    result.getString(result.getColumnIndex("_type"))
            );
        }
        result.close();
        return link;
    }

    public long countLinks(){

        database = dbHelper.getReadableDatabase();
        String query = "SELECT COUNT(*) FROM " + "links";
        SQLiteStatement statement = database.compileStatement(query);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public void insertLink(LinkItem link){

        ContentValues values = new ContentValues();
        values.put("_id", link.getId());
        values.put("_name", link.getTitle());
        values.put("_link_url", link.getLink());
        values.put("_logo_link", link.getImageUrl());
        // The type is stored in the _type column. Readers rebuild LinkItem in the order
        // _id, _name, _link_url, _logo_link, _type.
        values.put("_type", link.getType());

        database = dbHelper.getWritableDatabase();
        // CONFLICT_REPLACE means a LinkItem whose id already exists replaces that row instead of
        // failing, so inserting the same id twice leaves one row holding the later values.
        database.insertWithOnConflict("links",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<LinkItem> getAllLinks(){

        List<LinkItem> links = new ArrayList<LinkItem>();

        database = dbHelper.getReadableDatabase();

        Cursor result = database.query("links", null, null, null,
                null, null, "_id");

        while (result.moveToNext()){
            LinkItem link = new LinkItem(
                    result.getInt(result.getColumnIndex("_id")),
                    result.getString(result.getColumnIndex("_name")),
                    result.getString(result.getColumnIndex("_link_url")),
                    result.getString(result.getColumnIndex("_logo_link")),
                    result.getString(result.getColumnIndex("_type"))
            );
            links.add(link);
        }
        result.close();
        return links;
    }

    public void replaceAllLinks(List<LinkItem> inLinks){

        database = dbHelper.getWritableDatabase();

        // Rows are deleted only when some exist. Each item is then inserted on its own, with no
        // transaction around the delete and the inserts. Duplicate ids in inLinks end up as one
        // row with the last item's values.
        if (countLinks() > 0){
            database.delete("links", null, null);
        }

        for (LinkItem link : inLinks){
            insertLink(link);
        }

    }
}
