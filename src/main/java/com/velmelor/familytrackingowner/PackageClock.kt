package com.velmelor.familytrackingowner

/** Trusted time for the package check, which a wall clock set back cannot move. */
object PackageClock {
    /**
     * On the boot the grant was stored in ([checkedBoot] is the boot being checked), the server's
     * time runs on by the elapsed clock. After a reboot the last trusted reading runs on by the
     * wall clock; a wall clock set back before that reading or the grant gives no trusted time.
     */
    fun now(server: Long, wall: Long, elapsed: Long, boot: Int, lastNow: Long, lastWall: Long, currentWall: Long, currentElapsed: Long, checkedBoot: Int): Long? = when {
        checkedBoot == boot && currentElapsed >= elapsed -> server + (currentElapsed - elapsed)
        currentWall >= lastWall && currentWall >= wall -> lastNow + (currentWall - lastWall)
        else -> null
    }

    fun valid(time: Long?, expiry: Long): Boolean = time != null && time < expiry
}
