package com.priralia.networking.firebase

import android.content.Context
import com.google.firebase.FirebaseApp

object FirebaseManager {
    /**
     * Called first in PriraLiaApplication.onCreate, so the Firebase pieces hold the application
     * context before any screen starts.
     */
    fun init(context: Context) {
        FirebaseApp.initializeApp(context)
    }
}
