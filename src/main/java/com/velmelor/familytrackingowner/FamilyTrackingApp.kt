package com.velmelor.familytrackingowner

import android.app.Application
import androidx.work.Configuration

class FamilyTrackingApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(NativeThreeDStyle)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
