package com.velmelor.familytrackingowner

/** Whether the app shows calls itself; then the incoming-call screen and service stand aside. */
object CommunicationPush {
    @Volatile var appVisible = false
}
