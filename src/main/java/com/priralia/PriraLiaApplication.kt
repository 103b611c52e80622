package com.priralia

import android.app.Application
import com.priralia.networking.firebase.FirebaseManager
import com.flurry.android.FlurryAgent
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

class PriraLiaApplication : Application() {
    /**
     * Runs once per process before any activity starts, so these services are ready for every
     * screen. Keys come from string resources.
     */
    override fun onCreate() {
        super.onCreate()

        // Sets up the firebase manager
        FirebaseManager.init(applicationContext)

        // Sets up Flurry analytics
        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, applicationContext.resources.getString(R.string.flurry_analytics_app_key))

        // Sets up Microsoft App Center analytics and crash reporting
        AppCenter.start(this,
                applicationContext.resources.getString(R.string.microsoft_app_center_key),
                Analytics::class.java,
                Crashes::class.java)
    }
}
