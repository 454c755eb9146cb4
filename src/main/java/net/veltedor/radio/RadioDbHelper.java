/*
 * Opens the app's SQLite file and creates the stations and links tables, whose column names
 * StationStore and LinkStore read and write.
 */
package net.veltedor.radio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RadioDbHelper extends SQLiteOpenHelper {
    public RadioDbHelper(Context context){
        // The version is 1; raising it makes onUpgrade run on existing installs.
        super(context, "mmm_.db", null, 1);
    }

    public void onCreate(SQLiteDatabase db)
    {
        // _id is the primary key, which is what lets the stores' CONFLICT_REPLACE inserts
        // overwrite a row that has the same id.
        String create = String.format("create table %s(%s int primary key, %s text,  %s text,  %s text, %s text,  %s text )",
                "stations",
                "_id",
                "_name",
                "_user",
                "_play_url",
                "_logo_link",
                "_desc");
        Log.v("MDbHelper", "Create table: " + create);
        db.execSQL(create);

        String createLinks = String.format("create table %s(%s int primary key, %s text,  %s text,  %s text, %s text)",
                "links",
                "_id",
                "_name",
                "_link_url",
                "_logo_link",
                "_type");
        Log.v("MDbHelper", "Create table: " + createLinks);
        db.execSQL(createLinks);
    }

    public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
    {
        // Both tables are dropped and rebuilt, so any upgrade discards all stored stations and
        // links.
        db.execSQL("drop table if exists stations");
        db.execSQL("drop table if exists links");
        onCreate(db);
    }
}
