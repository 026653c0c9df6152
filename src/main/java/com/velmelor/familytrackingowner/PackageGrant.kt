/*
 * Pairs a user and device key with stored clock readings; permits matches both, then passes the
 * time PackageClock.now derives, possibly null, with expiry to PackageClock.valid.
 */
package com.velmelor.familytrackingowner

data class PackageGrant(
    val uid: String,
    val device: String,
    val server: Long,
    val expiry: Long,
    val wall: Long,
    val elapsed: Long,
    val boot: Int,
    val lastNow: Long,
    val lastWall: Long,
    val checkedBoot: Int
) {
    fun time(currentWall: Long, currentElapsed: Long): Long? =
        PackageClock.now(server, wall, elapsed, boot, lastNow, lastWall, currentWall, currentElapsed, checkedBoot)

    /**
     * A blank user never matches, even when uid is also blank.
     */
    fun permits(user: String, key: String, currentWall: Long, currentElapsed: Long): Boolean =
        uid == user && user.isNotBlank() && device == key &&
            PackageClock.valid(time(currentWall, currentElapsed), expiry)
}
