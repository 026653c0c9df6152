package com.velmelor.familytrackingowner

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import androidx.work.Configuration

class FamilyTrackingApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(NativeThreeDStyle)
        // With targetSdk 26+ Android delivers the charger broadcast only to receivers registered at run time.
        registerReceiver(PowerEventReceiver(), IntentFilter(Intent.ACTION_POWER_DISCONNECTED))
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
