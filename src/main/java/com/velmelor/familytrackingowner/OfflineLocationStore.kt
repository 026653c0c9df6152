/*
 * Keeps per-account SQLite queues: one of pending location payloads and one outbox of emergency
 * events. currentAccountKey derives the account key from the saved session token. Callers pass
 * that key to every read, write and delete, and each query filters on it. Location rows are read
 * oldest-first in batches and removed by id once handled. Events are stored once per id and marked
 * sent rather than deleted, and every public method is synchronized on the store instance.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class OfflineLocationStore(context: Context) : SQLiteOpenHelper(context, "fto_offline_locations.db", null, 3) {
  companion object {
    private const val LEGACY_ACCOUNT = "__legacy_unowned__"
    /**
     * Takes the token's second dot-separated segment, decodes it as URL-safe unpadded Base64 JSON
     * and returns its trimmed "sub". A missing token or segment, or any decode or parse failure,
     * gives an empty string, which add, count and firstBatch treat as no account.
     */
    fun currentAccountKey(context: Context): String {
      val token = context.getSharedPreferences("fto_session", Context.MODE_PRIVATE).getString("token", null) ?: return ""
      return try {
        val body = token.split('.').getOrNull(1) ?: return ""
        JSONObject(String(Base64.decode(body, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)).optString("sub", "").trim()
      } catch (_: Exception) { "" }
    }
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS pending_locations (id INTEGER PRIMARY KEY AUTOINCREMENT, account_key TEXT NOT NULL, payload TEXT NOT NULL, captured_at TEXT, created_at INTEGER NOT NULL)")
    // The (account_key,id) index serves the per-account lookups that firstBatch orders by id.
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_account_created ON pending_locations(account_key,id)")
    events(db)
  }
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      // Version-1 rows had no owner, so they get the legacy key and are skipped by queries for any
      // other key.
      db.execSQL("ALTER TABLE pending_locations ADD COLUMN account_key TEXT NOT NULL DEFAULT '$LEGACY_ACCOUNT'")
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_pending_account_created ON pending_locations(account_key,id)")
    }
    if (oldVersion < 3) {
      events(db)
      // Owned rows get a point id and an offline flag if they lack them.
      db.rawQuery("SELECT id,payload FROM pending_locations WHERE account_key<>'$LEGACY_ACCOUNT'", null).use { cursor ->
        while (cursor.moveToNext()) {
          val payload = JSONObject(cursor.getString(1))
          if (!payload.has("p_point_id")) payload.put("p_point_id", UUID.randomUUID().toString())
          // A payload without p_device_online gets is_offline true, because optBoolean falls back
          // to false and is then negated.
          if (!payload.has("is_offline")) payload.put("is_offline", !payload.optBoolean("p_device_online", false))
          db.execSQL("UPDATE pending_locations SET payload=? WHERE id=?", arrayOf<Any>(payload.toString(), cursor.getLong(0)))
        }
      }
  }}

  private fun events(db: SQLiteDatabase) {
    // The composite key lets one event id exist once per account, which addEvent's INSERT OR
    // IGNORE uses to drop repeats.
    db.execSQL("CREATE TABLE IF NOT EXISTS emergency_outbox(id TEXT NOT NULL,account_key TEXT NOT NULL,payload TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'pending',PRIMARY KEY(id,account_key))")
  }

  @Synchronized
  fun addEvent(uid: String, p: JSONObject) {
    // getString throws if p has no "id"; a repeated id keeps the first stored payload and state.
    writableDatabase.execSQL(
      "INSERT OR IGNORE INTO emergency_outbox(id,account_key,payload) VALUES(?,?,?)",
      arrayOf(p.getString("id"), uid, p.toString())
    )
  }
  @Synchronized
  fun pendingEvents(uid: String): List<JSONObject> {
    val result = mutableListOf<JSONObject>()
    // Returns at most 50 pending events; with no ORDER BY their order is not fixed.
    readableDatabase.rawQuery("SELECT payload FROM emergency_outbox WHERE account_key=? AND state='pending' LIMIT 50", arrayOf(uid)).use { cursor ->
      while (cursor.moveToNext()) result.add(JSONObject(cursor.getString(0)))
    }
    return result
  }
  @Synchronized
  fun sentEvent(uid: String, id: String) {
    writableDatabase.execSQL("UPDATE emergency_outbox SET state='sent' WHERE account_key=? AND id=?", arrayOf(uid, id))
  }
  @Synchronized
  fun deleteBatch(uid: String, ids: List<Long>) {
    val db = writableDatabase
    // Either every delete in the batch commits or none do; calling the synchronized delete from
    // here re-enters the same monitor.
    db.beginTransaction()
    try {
      for (id in ids) delete(id, uid)
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  @Synchronized
  fun add(accountKey: String, payload: JSONObject) {
    if (accountKey.isBlank()) return
    // Mutates the caller's object before serializing, so the stored payload carries the point id.
    if (!payload.has("p_point_id")) payload.put("p_point_id", UUID.randomUUID().toString())
    writableDatabase.execSQL(
      "INSERT INTO pending_locations(account_key,payload,captured_at,created_at) VALUES(?,?,?,?)",
      arrayOf(accountKey, payload.toString(), payload.optString("p_captured_at", ""), System.currentTimeMillis())
    )
  }
  @Synchronized
  fun count(accountKey: String): Int {
    if (accountKey.isBlank()) return 0
    return readableDatabase.rawQuery("SELECT COUNT(*) FROM pending_locations WHERE account_key=?", arrayOf(accountKey)).use { cursor ->
      if (cursor.moveToFirst()) cursor.getInt(0) else 0
  }}

  @Synchronized
  fun firstBatch(accountKey: String, limit: Int = 250): List<Pair<Long, JSONObject>> {
    if (accountKey.isBlank()) return emptyList()
    val result = mutableListOf<Pair<Long, JSONObject>>()
    // Rows whose payload fails to parse are left out of the result but stay in the table.
    readableDatabase.rawQuery("SELECT id,payload FROM pending_locations WHERE account_key=? ORDER BY id LIMIT ?", arrayOf(accountKey, limit.toString())).use { cursor ->
      while (cursor.moveToNext()) try { result.add(cursor.getLong(0) to JSONObject(cursor.getString(1))) } catch (_: Exception) {}
    }
    return result
  }
  @Synchronized
  fun delete(id: Long, accountKey: String) {
    // Requiring the account key too means an id owned by another account deletes nothing.
    writableDatabase.delete("pending_locations", "id=? AND account_key=?", arrayOf(id.toString(), accountKey))
  }

  /** Moves the SharedPreferences queue into the database under the legacy key, not the signed-in owner. */
  @Synchronized
  fun migrateLegacyQueue(context: Context) {
    val prefs = context.getSharedPreferences("fto_offline", Context.MODE_PRIVATE)
    val queue = prefs.getString("queue", "[]") ?: "[]"
    try {
      val array = JSONArray(queue)
      // Non-object entries are skipped, and add accepts every entry because the legacy key is not
      // blank.
      for (index in 0 until array.length()) array.optJSONObject(index)?.let { add(LEGACY_ACCOUNT, it) }
      // The queue is emptied only after every entry is inserted; a parse failure leaves it
      // unchanged.
      if (array.length() > 0) prefs.edit().putString("queue", "[]").apply()
    } catch (_: Exception) {}
  }
}
