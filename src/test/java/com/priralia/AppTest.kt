package com.priralia

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.priralia.data.DatabaseKeys
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts with an empty database and nobody signed in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun clearStandIns() {
        FirebaseDatabase.getInstance().reference.removeValue()
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getSentMails().clear()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Creates a signed-in account with the given profile fields and returns its uid. */
    fun signUp(email: String, profile: Map<String, Any?> = emptyMap()): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        profileOf(uid).setValue(profile + (DatabaseKeys.id to uid))
        idle()
        return uid
    }

    fun profileOf(uid: String) =
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(uid)

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
