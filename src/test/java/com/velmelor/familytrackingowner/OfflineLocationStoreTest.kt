/*
 * Tests OfflineLocationStore, the SQLite queue that holds location fixes and emergency events per
 * account key until they are sent. `firstBatch` returns `(row id, payload)` pairs oldest first.
 * Deletes only remove rows whose ids belong to the given account. Rows without an owner, from an
 * older schema or the old SharedPreferences queue, are filed under the `__legacy_unowned__` key
 * rather than the signed-in account. `currentAccountKey` reads the account from the stored session
 * token.
 */
package com.velmelor.familytrackingowner

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class OfflineLocationStoreTest {
    private val app get() = TestSupport.app
    private val legacy = "__legacy_unowned__"
    private fun fix(n: Int) = JSONObject().put("n", n)
    /**
     * The `n` values of the account's first batch, in queue order.
     */
    private fun ns(s: OfflineLocationStore, key: String) = s.firstBatch(key).map { it.second.getInt("n") }

    @Before fun setUp() = TestSupport.start()

    @Test fun queueOfSignedInAccountIsSentInOrderAndDeleted() {
        // The account the test session is signed into, used as the owner key.
        val uid = OfflineLocationStore.currentAccountKey(app)
        OfflineLocationStore(app).use { s ->
            (1..3).forEach { s.add(uid, fix(it)) }
            s.add("user-2", fix(9))
            // A limit of 2 returns the two oldest rows of this account only.
            val batch = s.firstBatch(uid, 2)
            assertEquals(listOf(1, 2), batch.map { it.second.getInt("n") })
            // Deleting by the ids from the batch leaves fix 3 and the other account's row
            // untouched.
            s.deleteBatch(uid, batch.map { it.first })
            assertEquals(1, s.count(uid)); assertEquals(listOf(3), ns(s, uid)); assertEquals(1, s.count("user-2"))
        }
    }

    @Test fun queueIgnoresBlankAccountsAndDeletesOnlyOwnRows() {
        OfflineLocationStore(app).use { s ->
            s.add("", fix(0)); s.add(" ", fix(0))
            assertEquals(0L, DatabaseUtils.queryNumEntries(s.readableDatabase, "pending_locations"))
            // `add` writes a generated `p_point_id` into the passed object `p`, which the next
            // assertion reads back. A payload that already has one keeps it.
            val p = fix(1); s.add("a", p); s.add("a", fix(2).put("p_point_id", "kept")); s.add("b", fix(3))
            val a = s.firstBatch("a")
            assertEquals(listOf(p.getString("p_point_id"), "kept"), a.map { it.second.getString("p_point_id") })
            // Both deletes name account b, so a's ids are ignored and a still has 2 rows.
            s.delete(a[0].first, "b"); s.deleteBatch("b", a.map { it.first })
            assertEquals(2, s.count("a"))
            // Mixed ids under account a remove only a's rows; b's row survives.
            s.deleteBatch("a", a.map { it.first } + s.firstBatch("b").map { it.first })
            assertEquals(0, s.count("a")); assertEquals(listOf(3), ns(s, "b"))
        }
    }

    @Test fun emergencyOutboxKeepsFirstCopyPerAccountUntilSent() {
        OfflineLocationStore(app).use { s ->
            fun ev(id: String, v: Int = 0) = JSONObject().put("id", id).put("v", v)
            // The first copy of an event id wins per account: e1 stays at v=1, and account b keeps
            // its own e1.
            s.addEvent("a", ev("e1", 1)); s.addEvent("a", ev("e1", 2)); s.addEvent("a", ev("e2")); s.addEvent("b", ev("e1", 3))
            assertEquals(mapOf("e1" to 1, "e2" to 0), s.pendingEvents("a").associate { it.getString("id") to it.getInt("v") })
            // Once sent, an id stays blocked; re-adding e1 does not bring it back.
            s.sentEvent("a", "e1"); s.addEvent("a", ev("e1", 4))
            assertEquals(listOf("e2"), s.pendingEvents("a").map { it.getString("id") })
            assertEquals(listOf(3), s.pendingEvents("b").map { it.getInt("v") })
            (1..51).forEach { s.addEvent("c", ev("c$it")) }
            // Of 51 queued events, `pendingEvents` returns at most 50.
            assertEquals(50, s.pendingEvents("c").size)
        }
    }

    /**
     * Creates the database as an older schema, without `account_key` at version 1 and with it at
     * version 2. It then sets `user_version` so that opening the store runs its upgrade.
     */
    private fun oldDatabase(version: Int, rows: List<Pair<String, JSONObject>>) {
        val file = app.getDatabasePath("fto_offline_locations.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            val owner = if (version > 1) "account_key TEXT NOT NULL," else ""
            db.execSQL("CREATE TABLE pending_locations(id INTEGER PRIMARY KEY AUTOINCREMENT, $owner payload TEXT NOT NULL, captured_at TEXT, created_at INTEGER NOT NULL)")
            rows.forEach { (key, p) ->
                if (version > 1) db.execSQL("INSERT INTO pending_locations(account_key,payload,created_at) VALUES(?,?,1)", arrayOf(key, p.toString()))
                else db.execSQL("INSERT INTO pending_locations(payload,created_at) VALUES(?,1)", arrayOf(p.toString()))
            }
            db.version = version
        }
    }

    @Test fun upgradeLeavesOldRowsUnownedAndCompletesOwnedOnes() {
        val old = listOf(fix(1), fix(2).put("p_device_online", true))
        // Version 1 rows have no owner, so they must go to the legacy key and not to the signed-in
        // account.
        oldDatabase(1, old.map { "" to it })
        OfflineLocationStore(app).use { s ->
            assertEquals(0, s.count("user-1"))
            // Legacy rows keep their payloads byte for byte; nothing is added to them.
            assertEquals(old.map { it.toString() }, s.firstBatch(legacy).map { it.second.toString() })
            s.add("user-1", fix(3)); s.addEvent("user-1", JSONObject().put("id", "e"))
            assertEquals(listOf(3), ns(s, "user-1")); assertEquals(1, s.pendingEvents("user-1").size)
        }
        app.deleteDatabase("fto_offline_locations.db")
        // The upgrade completes owned rows. Each gets a distinct `p_point_id`, and an existing
        // `p3` is kept. `is_offline` becomes true only when the row lacks `p_device_online`: row 1
        // gives true, row 2 with `p_device_online` gives false, and row 3's explicit false stays.
        // The legacy row is left as written.
        oldDatabase(2, listOf("user-1" to fix(1), "user-1" to fix(2).put("p_device_online", true),
            "user-1" to fix(3).put("p_point_id", "p3").put("is_offline", false), legacy to fix(4)))
        OfflineLocationStore(app).use { s ->
            val owned = s.firstBatch("user-1").map { it.second }
            assertTrue(owned.all { it.optString("p_point_id").isNotEmpty() })
            assertEquals(3, owned.map { it.getString("p_point_id") }.toSet().size)
            assertEquals(listOf(true, false, false), owned.map { it.getBoolean("is_offline") })
            assertEquals("p3", owned[2].getString("p_point_id"))
            assertEquals(listOf(fix(4).toString()), s.firstBatch(legacy).map { it.second.toString() })
        }
    }

    @Test fun legacyQueueMovesUnownedAndAnUnreadableQueueStays() {
        val prefs = app.getSharedPreferences("fto_offline", 0)
        // The old queue mixes objects with a bare number. Only the two objects move (to the legacy
        // key), and the queue is reset to `[]`.
        prefs.edit().putString("queue", "[{\"n\":1},5,{\"n\":2}]").commit()
        OfflineLocationStore(app).use { s ->
            s.migrateLegacyQueue(app)
            assertEquals(0, s.count("user-1")); assertEquals(listOf(1, 2), ns(s, legacy))
            assertEquals("[]", prefs.getString("queue", null))
            // An unparsable queue is left exactly as stored and nothing new is queued.
            prefs.edit().putString("queue", "[{\"n\":3}").commit()
            s.migrateLegacyQueue(app)
            assertEquals("[{\"n\":3}", prefs.getString("queue", null)); assertEquals(listOf(1, 2), ns(s, legacy))
        }
    }

    @Test fun accountKeyIsTheTokensSubClaimOrEmpty() {
        // The account key is trimmed, so " user-2 " becomes "user-2".
        TestSupport.signIn(" user-2 ")
        assertEquals("user-2", OfflineLocationStore.currentAccountKey(app))
        TestSupport.signIn("")
        assertEquals("", OfflineLocationStore.currentAccountKey(app))
        // URL-safe base64 without padding wrap, the segment encoding of a JWT.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Tokens without dots, with undecodable or non-JSON middle segments, or with JSON lacking
        // `sub` all give an empty key.
        listOf("nodots", "a.!!!.c", "a.${b64("not json")}.c", "a.${b64("{\"x\":1}")}.c").forEach {
            app.getSharedPreferences("fto_session", 0).edit().putString("token", it).commit()
            assertEquals(it, "", OfflineLocationStore.currentAccountKey(app))
        }
    }
}
