/*
 * Keeps Station objects in the stations table, in the same way LinkStore handles links.
 * insertStation writes one row keyed by _id and replaces any row with that id. replaceAllStations
 * empties the table and inserts a list through insertStation, and getAllStations rebuilds every
 * row as a Station in _id order.
 */
package net.veltedor.radio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class StationStore {

    RadioDbHelper dbHelper;
    SQLiteDatabase database;
    Context context;

    public StationStore(Context inContext){
        context = inContext;
        dbHelper = new RadioDbHelper(context);
    }

    public long countStations(){

        database = dbHelper.getReadableDatabase();
        String query = "SELECT COUNT(*) FROM " + "stations";
        SQLiteStatement statement = database.compileStatement(query);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public void insertStation(Station station){

        ContentValues values = new ContentValues();
        values.put("_id", station.getId());
        values.put("_name", station.getName());
        values.put("_user", station.getUser());
        values.put("_desc", station.getDescription());
        // The packed playUrl and logoLink strings are stored whole, so both ';'-separated parts
        // survive a round trip and Station splits them again after reading.
        values.put("_play_url", station.getPlayUrl());
        values.put("_logo_link", station.getLogoLink());

        database = dbHelper.getWritableDatabase();
        database.insertWithOnConflict("stations",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Station> getAllStations(){

        List<Station> stations = new ArrayList<Station>();

        database = dbHelper.getReadableDatabase();

        Cursor result = database.query("stations", null, null, null,
                null, null, "_id");

            while (result.moveToNext()){
                // Columns are passed in the constructor's order, with _desc fourth and _play_url
                // fifth; an empty table yields an empty list.
                Station station = new Station(
                        result.getInt(result.getColumnIndex("_id")),
                        result.getString(result.getColumnIndex("_name")),
                        result.getString(result.getColumnIndex("_user")),
                        result.getString(result.getColumnIndex("_desc")),
                        result.getString(result.getColumnIndex("_play_url")),
                        result.getString(result.getColumnIndex("_logo_link"))
                        );
                stations.add(station);
            }
        result.close();
        return stations;
    }

    public void replaceAllStations(List<Station> inStations){
        database = dbHelper.getWritableDatabase();

        // Each insert is a separate write with no enclosing transaction, and a Station whose id
        // repeats in inStations overwrites the earlier one.
        if (countStations() > 0){
            database.delete("stations", null, null);
        }

        for (Station station : inStations){
            insertStation(station);
        }
    }
}
