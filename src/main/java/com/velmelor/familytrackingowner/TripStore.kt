/*
 * Keeps per-user trips and their recorded points in SQLite. A trip counts as active while ended is
 * null. start reuses the active trip, add attaches points only to it and end closes every open
 * trip. points returns fixes in time order for TravelAnalysis.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TripStore(c: Context) : SQLiteOpenHelper(c, "fto_trips.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE trips(id TEXT PRIMARY KEY,uid TEXT NOT NULL,name TEXT NOT NULL,start INTEGER NOT NULL,ended INTEGER)")
        // This unique key, together with INSERT OR IGNORE in add, silently drops a repeated fix.
        db.execSQL("CREATE TABLE points(id INTEGER PRIMARY KEY AUTOINCREMENT,trip TEXT NOT NULL,uid TEXT NOT NULL,lat REAL NOT NULL,lon REAL NOT NULL,accuracy REAL NOT NULL,at INTEGER NOT NULL,UNIQUE(trip,at,lat,lon))")
        db.execSQL("CREATE INDEX points_trip ON points(uid,trip,at)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun trips(uid: String): JSONArray {
        val out = JSONArray()
        // Only the 50 newest trips are returned, so active searches only among these.
        readableDatabase.rawQuery("SELECT id,name,start,ended FROM trips WHERE uid=? ORDER BY start DESC LIMIT 50", arrayOf(uid)).use {
            while (it.moveToNext()) out.put(JSONObject().put("id", it.getString(0)).put("name", it.getString(1)).put("start", it.getLong(2)).put("ended", if (it.isNull(3)) JSONObject.NULL else it.getLong(3)))
        }
        return out
    }
    /**
     * Returns the newest trip whose ended is null, or null if there is none.
     */
    fun active(uid: String): JSONObject? = trips(uid).let { a -> (0 until a.length()).map(a::getJSONObject).firstOrNull { it.isNull("ended") } }
    /**
     * Synchronized on this instance, so concurrent starts on the same store cannot both insert.
     * The name is cut to 80 characters.
     */
    @Synchronized fun start(uid: String, name: String): String = active(uid)?.getString("id") ?: UUID.randomUUID().toString().also {
        writableDatabase.execSQL("INSERT INTO trips(id,uid,name,start) VALUES(?,?,?,?)", arrayOf(it, uid, name.take(80), System.currentTimeMillis()))
    }
    /**
     * Closes all of the user's open trips with the current time.
     */
    fun end(uid: String) = writableDatabase.execSQL("UPDATE trips SET ended=? WHERE uid=? AND ended IS NULL", arrayOf<Any>(System.currentTimeMillis(), uid))
    fun add(uid: String, l: Location) {
        // Fixes without accuracy or worse than 100 m are not stored, matching the bound segments
        // applies.
        if (!l.hasAccuracy() || l.accuracy > 100f) return
        active(uid)?.let {
            writableDatabase.execSQL("INSERT OR IGNORE INTO points(trip,uid,lat,lon,accuracy,at) VALUES(?,?,?,?,?,?)", arrayOf(it.getString("id"), uid, l.latitude, l.longitude, l.accuracy, l.time))
        }
    }
    fun points(uid: String, trip: String): List<TravelAnalysis.Fix> = mutableListOf<TravelAnalysis.Fix>().apply {
        // At most 50000 points are read. id orders fixes with equal timestamps by insertion.
        readableDatabase.rawQuery("SELECT lat,lon,accuracy,at FROM points WHERE uid=? AND trip=? ORDER BY at,id LIMIT 50000", arrayOf(uid, trip)).use {
            while (it.moveToNext()) add(TravelAnalysis.Fix(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getLong(3)))
        }
    }
}
