/*
 * Shows the profile layout and, when a Firebase user is signed in, logs their display name and uid
 * and shows a long toast naming them.
 */
package com.priralia.ui.profile

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast
import com.priralia.R
import com.google.firebase.auth.FirebaseAuth

class ProfileActivity : AppCompatActivity() {

    lateinit var mAuth: FirebaseAuth
    private val TAG = "ProfileActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        currentUser?.apply {
            Log.d(TAG, "Logged in user = ${currentUser.displayName}, uid = ${currentUser.uid}")
            // Falls back to the email when the account has no display name.
            Toast.makeText(this@ProfileActivity, "${currentUser.displayName ?: currentUser.email} logged in", Toast.LENGTH_LONG).show()
        }
    }
}
