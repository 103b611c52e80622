/*
 * Base class for Robolectric tests. It resets shared state before each test and offers helpers for
 * the main looper, sign-up and profile nodes. Before each test, the database root is wiped, the
 * user is signed out, recorded mails and push bodies are cleared, and the URLs of newly started
 * matching and push servers are stored in the app preferences. The main looper is then drained, so
 * queued callbacks finish before the test body runs.
 */
package com.priralia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.priralia.data.DatabaseKeys
import com.priralia.stubs.MatchingServer
import com.priralia.stubs.PushServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts with an empty database, nobody signed in, and the app pointed at the matching
 * and push server stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun clearStandIns() {
        FirebaseDatabase.getInstance().reference.removeValue()
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getSentMails().clear()
        // commit writes synchronously, so both URLs are stored before any activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.priralia", Context.MODE_PRIVATE).edit()
                .putString("matching_server_url", MatchingServer.start())
                .putString("push_server_url", PushServer.start()).commit()
        PushServer.receivedBodies.clear()
        idle()
    }

    /**
     * Runs every task queued on the main looper up to now, which is where database and auth
     * callbacks are delivered.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Creates a signed-in account with the given profile fields and returns its uid. */
    fun signUp(email: String, profile: Map<String, Any?> = emptyMap()): String {
        // Creating the account also signs it in, so the uid read next is the new user's, and the
        // newest account is always the signed-in one.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        // The id field is always set to the uid, because the right-hand pair of + overrides any id
        // in the passed map.
        profileOf(uid).setValue(profile + (DatabaseKeys.id to uid))
        idle()
        return uid
    }

    fun profileOf(uid: String) =
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(uid)

    /**
     * Returns and consumes the next intent started from this activity, or null once none remain.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
