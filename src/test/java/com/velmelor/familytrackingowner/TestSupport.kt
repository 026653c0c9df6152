package com.velmelor.familytrackingowner

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Shared by the tests: a signed-in user, the test WorkManager, and the stand-in's state. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh stand-in and WorkManager, with [user] signed in ("" signs out). */
    fun start(user: String = "user-1") {
        StubServer.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setExecutor(SynchronousExecutor()).setMinimumLoggingLevel(Log.DEBUG).build())
        signIn(user)
    }

    fun signIn(user: String) {
        val claims = Base64.encodeToString(JSONObject().put("sub", user).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        app.getSharedPreferences("fto_session", 0).edit().apply { if (user.isEmpty()) remove("token") else putString("token", "header.$claims.signature") }.commit()
    }

    /** A push as the push library hands it to CommunicationPush; each has its own message id, as the library drops repeats. */
    fun push(data: Map<String, String>, priority: String = "normal") = Robolectric.buildService(CommunicationPush::class.java).create().get()
        .handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString())
            .putExtra("google.priority", priority).apply { data.forEach { (k, v) -> putExtra(k, v) } })

    /** A view and all views below it. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun state(): JSONObject = JSONObject(StubServer.state())

    /** Runs the queued unique work (its network constraint met) and gives its states. */
    fun runWork(unique: String): List<WorkInfo.State> {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val work = WorkManager.getInstance(app)
        work.getWorkInfosForUniqueWork(unique).get().forEach { driver.setAllConstraintsMet(it.id) }
        return work.getWorkInfosForUniqueWork(unique).get().map { it.state }
    }

    /** Idles the main looper until [done] holds, for work that other threads finish. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
