/*
 * Signs a user in with email and password and routes any signed-in user by their stored profile.
 * onCreate checks the two fields before calling FirebaseAuth. A successful sign-in and a user
 * already signed in at start both lead to goOn. goOn reads the profile node once, starts
 * HomeScreenActivity or GeneralDetailsActivity, and then finishes this activity. The register
 * button replaces this screen, while the forgot-password button opens on top of it.
 */
package com.priralia.ui.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.signup.GeneralDetailsActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Launcher and sign-in screen. A signed-in user, at start or after signing in, goes on to the home
 * screen once the profile's onboarding is complete, otherwise back into the sign-up flow.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned from the layout in onCreate, so reading them before then throws.
     */
    lateinit var email: EditText
    lateinit var password: EditText
    lateinit var signInBtn: Button

    /**
     * Obtained when the activity is constructed, before onCreate. The same instance serves the
     * sign-in call, the currentUser read after it, and the start-up check.
     */
    val mAuth = FirebaseAuth.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        email = findViewById(R.id.login_email)
        password = findViewById(R.id.login_password)
        signInBtn = findViewById(R.id.sign_in_btn)

        signInBtn.setOnClickListener {
            // The email is trimmed both for this check and for the sign-in call, so stray spaces
            // around an address do no harm. The password is checked and sent exactly as typed, so
            // spaces in it count.
            if (TextUtils.isEmpty(email.text.toString().trim())) {
                email.error = getString(R.string.login_enter_email)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(password.text.toString())) {
                password.error = getString(R.string.login_enter_password)
                return@setOnClickListener
            }
            // Because this listener is scoped to the activity, Task removes it when the activity
            // stops, and a result that arrives after that is not handled here.
            mAuth.signInWithEmailAndPassword(email.text.toString().trim(), password.text.toString())
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            goOn(mAuth.currentUser!!.uid)
                        } else {
                            // A failed sign-in leaves the user on this screen with both fields as
                            // typed.
                            Toast.makeText(this@MainActivity, task.exception?.message, Toast.LENGTH_LONG).show()
                        }
                    }
        }

        // RegisterActivity's back arrow starts a new MainActivity, so this one finishes.
        findViewById<Button>(R.id.register_btn).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
        }
        // ForgotPasswordActivity only finishes, returning here.
        findViewById<Button>(R.id.forgot_password_btn).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        // This runs after the listeners are wired, so a returning user skips the form, but the
        // form stays visible until the profile read completes.
        val currUser = mAuth.currentUser
        if (currUser != null) {
            goOn(currUser.uid)
        }
    }

    /**
     * Reads the profile once. A missing profile or onBoardComplete that is not true continues the
     * sign-up at GeneralDetailsActivity.
     */
    private fun goOn(uid: String) {
        FirebaseDatabase.getInstance().reference
                .child(DatabaseKeys.userProfiles)
                .child(uid)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        // A null snapshot value becomes an empty map, so PriraLiaUser is still
                        // built and a decision is always made.
                        val map = dataSnapshot?.value as HashMap<String, Any?>? ?: HashMap()
                        val user = PriraLiaUser(map)
                        // The comparison with true sends null as well as false to
                        // GeneralDetailsActivity.
                        val intent = if (user.onBoardComplete == true) {
                            Intent(this@MainActivity, HomeScreenActivity::class.java)
                        } else {
                            Intent(this@MainActivity, GeneralDetailsActivity::class.java)
                        }
                        startActivity(intent)
                        // Finishing removes the sign-in screen from the back stack, so Back from
                        // the next screen does not return here.
                        finish()
                    }

                    override fun onCancelled(error: DatabaseError?) {
                    }
                })
    }
}
