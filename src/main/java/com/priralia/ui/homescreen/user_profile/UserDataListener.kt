package com.priralia.ui.homescreen.user_profile

import com.priralia.data.PriraLiaUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UserDataListener(private val activity: UserProfileActivity): ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot?) {
        // A null snapshot or missing node yields an empty map, so a PriraLiaUser is still built.
        val userMapObject = dataSnapshot?.value as HashMap<String, Any>? ?: hashMapOf()
        activity.visibleUser = PriraLiaUser(userMapObject)
        // The other fields are shown 500 ms after the data arrives.
        activity.handler.postDelayed(object : Runnable {
            override fun run() {
                activity.showOtherFields()
            }
        }, 500)
    }

    /**
     * Cancellation is ignored, and visibleUser keeps its previous value.
     */
    override fun onCancelled(error: DatabaseError?) {
    }

}
