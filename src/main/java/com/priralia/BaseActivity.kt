/*
 * Loads the signed-in user's profile once from the realtime database when the activity is
 * constructed, wraps it in PriraLiaUser and flags it online. Subclasses supply their layout and
 * may register a callback that runs after the profile arrives. The online flag then follows the
 * activity's resume and pause.
 */
package com.priralia

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

// Base activity that has user syncing logic
abstract class BaseActivity : AppCompatActivity() {
    protected val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    protected lateinit var userInfo: PriraLiaUser
    private var initUser: InitUserInterface? = null

    init {
        // Only sync when a user is logged in
        if (currUser != null) {
            // Has a reference to the user database
            val userProfilesRoot = FirebaseDatabase.getInstance()
                    .reference
                    .child(DatabaseKeys.userProfiles)

            // Add listener to the current user
            val userRef = userProfilesRoot.child(currUser.uid)
            // The read is asynchronous, so userInfo stays uninitialized until this fires, and with
            // no signed-in user it is never set.
            userRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // Retrieves all user data
                    val userData = dataSnapshot?.value as HashMap<Any?, Any>?
                            ?: HashMap()
                    // A missing profile yields an empty map, so userInfo is still created.
                    userInfo = PriraLiaUser(userData)
                    userInfo.setOnline(true)
                    // The callback is read only when the data arrives, so setUserInterface must be
                    // called before then for doAfterInit to run.
                    initUser?.doAfterInit()
                }

                override fun onCancelled(error: DatabaseError?) {
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
    }

    /**
     * Returns the layout resource for the activity
     * */
    abstract fun getLayout(): Int

    fun setUserInterface(userInterface: InitUserInterface) {
        initUser = userInterface
    }

    override fun onResume() {
        super.onResume()
        // Guards against touching userInfo before the profile read completes or when nobody is
        // signed in.
        if (this::userInfo.isInitialized) {
            userInfo.setOnline(true)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::userInfo.isInitialized) {
            userInfo.setOnline(false)
        }
    }
}
