/*
 * Tracks, with one atomic flag, whether the local side has stopped an offline group, whether by
 * leaving, by closing it as host, or by a valid close command.
 */
package com.velmelor.familytrackingowner

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class OfflineGroupControl {
    private val stopped = AtomicBoolean(false)

    fun closing(): Boolean = stopped.get()

    fun reset() {
        stopped.set(false)
    }

    fun leave() {
        stopped.set(true)
    }

    /**
     * compareAndSet lets only the host's first call return true until reset.
     */
    fun beginHostClose(localIsHost: Boolean): Boolean =
        localIsHost && stopped.compareAndSet(false, true)

    @Throws(IOException::class)
    fun receiveHostClose(localIsHost: Boolean, command: String) {
        if (localIsHost) throw IOException("A member cannot close the host group")
        if (command != "group_closed") throw IOException("Invalid close command")
        stopped.set(true)
    }
}
