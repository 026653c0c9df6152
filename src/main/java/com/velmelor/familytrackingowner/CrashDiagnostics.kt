/*
 * Keeps only the latest exception report in one app-private file, overwritten on each record;
 * writing and reading swallow errors, and read returns an empty string when nothing is stored.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import java.io.File

object CrashDiagnostics {
    private const val NAME = "last_app_exception.txt"

    fun record(c: Context, stage: String, e: Throwable) {
        try {
            File(c.filesDir, NAME).writeText("\nException stage: $stage\nTime: ${System.currentTimeMillis()}\n${e.stackTraceToString().take(65536)}\n")
        } catch (_: Exception) {
        }
    }

    fun read(c: Context): String = try {
        File(c.filesDir, NAME).takeIf { it.isFile }?.readText()?.take(65536)
    } catch (_: Exception) {
        null
    }.orEmpty()
}
