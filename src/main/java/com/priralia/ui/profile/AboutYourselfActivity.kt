package com.priralia.ui.profile

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.data.UserDataProvider
import com.priralia.ui.signup.VerifyEmailActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class AboutYourselfActivity : AppCompatActivity(), UserDataProvider {
    /**
     * Read once when the activity is constructed, so a sign-in that happens later is not picked up
     * here.
     */
    private val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    private lateinit var verifyBtn: Button
    /**
     * Assigned only in onDataChange, from a stored profile; setUserInfoFields and saveUserFields
     * rely on it having been set by then.
     */
    private lateinit var userInfo: PriraLiaUser
    private lateinit var aboutTextField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_yourself)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toolbarTextView = findViewById<TextView>(R.id.toolbar_title)
        supportActionBar!!.title = ""
        toolbarTextView.setText(R.string.about_yourself_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener { finish() }

        aboutTextField = findViewById(R.id.about_yourself)
        verifyBtn = findViewById(R.id.about_yourself_verify_btn)

        initUserDatListener()

    }

    /**
     * Set up the user data listener for populating the fields
     */
    private fun initUserDatListener() {
        if (currUser != null) {
            // A single-value read fetches the profile once, so later changes to it do not refill
            // the field.
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(currUser.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            // Get user value
                            val map: HashMap<String, Any> = dataSnapshot?.value as HashMap<String, Any>? ?: return
                            userInfo = PriraLiaUser(map)
                            setUserInfoFields()
                        }

                        override fun onCancelled(error: DatabaseError?) {}
                    })
        }
    }

    /**
     * When the verify button is clicked, this method will start VerifyEmailActivity
     * Additionally, it will call the finish method to end the current activity
     */
    fun verifyBtnClicked(view: View) {
        // Nothing to save into until the profile has loaded.
        if (!::userInfo.isInitialized) return
        // Copies the typed text into userInfo before the activity ends.
        saveUserFields()
        startActivity(Intent(this, VerifyEmailActivity::class.java))
        finish()
    }

    /*
     * Sets user info to the appropriate fields.
     */

    override fun setUserInfoFields() {
        // An empty stored value leaves the field as it is rather than clearing it.
        if (!(userInfo.aboutMe.isNullOrEmpty())) {
            aboutTextField.setText(userInfo.aboutMe)
        }
    }

    /**
     * Updates the userInfo var to reflect changes made.
     */
    override fun saveUserFields() {
        // Blank text leaves the stored value unchanged.
        if (!aboutTextField.text.isBlank()) {
            userInfo.aboutMe = aboutTextField.text.toString()
        }
    }

}
