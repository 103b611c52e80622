/*
 * Collects a user's answers to five free-text profile questions and first fills them from the
 * signed-in user's stored profile. On creation, each field gets a watcher that recolours the field
 * and the confirm button as its text changes. A one-time database read then builds userInfo and
 * copies any non-empty answers into the fields. Pressing confirm works only once the profile has
 * loaded and all five answers are non-blank; it copies the text back into userInfo and then either
 * closes or moves on to notification settings.
 */
package com.priralia.ui.signup

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.data.UserDataProvider
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class QuestionsActivity : AppCompatActivity(), UserDataProvider {
    private lateinit var userInfo : PriraLiaUser
    private lateinit var proudOfTextField : EditText
    private lateinit var cantLiveWithout : EditText
    private lateinit var spendTimeTextField : EditText
    private lateinit var topFiveQualities : EditText
    private lateinit var inFreeTimeTextField : EditText
    private lateinit var verifyBtn : Button

    /**
     * True when the launching intent sets the boolean extra keyed by FragmentMyProfile.TAG;
     * otherwise false, which means the sign-up flow.
     */
    private var isStartedFromMyprofile = false

    /**
     * Read once when the activity is constructed. If nobody is signed in it is null, so no profile
     * is read, userInfo stays uninitialised and confirm does nothing.
     */
    private val currUser = FirebaseAuth.getInstance().currentUser

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questions)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTextView = findViewById<TextView>(R.id.toolbar_title)
        supportActionBar!!.setTitle("")
        toolbarTextView.setText(R.string.questions_activity_toolbar_text)

        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        isStartedFromMyprofile = intent.getBooleanExtra(FragmentMyProfile.TAG, false)

        proudOfTextField = findViewById(R.id.proud_about)
        addEditTextChangeListener(proudOfTextField)
        cantLiveWithout = findViewById(R.id.five_things_could_not_live_without)
        addEditTextChangeListener(cantLiveWithout)
        spendTimeTextField = findViewById(R.id.spend_most_time)
        addEditTextChangeListener(spendTimeTextField)
        topFiveQualities = findViewById(R.id.top_five_qualities)
        addEditTextChangeListener(topFiveQualities)
        inFreeTimeTextField = findViewById(R.id.in_free_time)
        addEditTextChangeListener(inFreeTimeTextField)
        // verifyBtn must be assigned before the profile loads, because filling a field fires its
        // watcher, and the watcher touches verifyBtn.
        verifyBtn = findViewById(R.id.verify_btn)
        initUserDataListener()
    }

    private fun initUserDataListener(){
        if(currUser != null) {
            val firebaseDbRef: DatabaseReference = FirebaseDatabase.getInstance().reference
                    .child(DatabaseKeys.userProfiles)
                    .child(currUser.uid)
            firebaseDbRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // A missing snapshot or a null value returns here and leaves userInfo
                    // uninitialised.
                    val userData = dataSnapshot?.value as HashMap<String, Any>? ?: return
                    userInfo = PriraLiaUser(userData)
                    setUserInfoFields()
                }

                override fun onCancelled(error: DatabaseError?) {

                }
            })
        }
    }

    /**
     * Each setText fires that field's watcher, so loaded answers are recoloured and the button
     * state is refreshed; null or empty stored values leave whatever the field already holds.
     */
    override fun setUserInfoFields() {
        if(!userInfo.proudOf.isNullOrEmpty()) {
            proudOfTextField.setText(userInfo.proudOf)
        }
        if(!userInfo.cantLiveWithout.isNullOrEmpty()) {
            cantLiveWithout.setText(userInfo.cantLiveWithout)
        }
        if(!userInfo.spendMyTime.isNullOrEmpty()) {
            spendTimeTextField.setText(userInfo.spendMyTime)
        }
        if(!userInfo.topQualities.isNullOrEmpty()) {
            topFiveQualities.setText(userInfo.topQualities)
        }
        if(!userInfo.inMyFreeTime.isNullOrEmpty()) {
            inFreeTimeTextField.setText(userInfo.inMyFreeTime)
        }
    }

    fun verifyBtnClicked(view: View) {
        // Nothing is saved until the profile has loaded.
        if (!::userInfo.isInitialized) return
        // Validation is repeated here because the button colour does not stop clicks.
        if(validateTextFields()) {
            saveUserFields()
            // When opened from the profile screen, just return there instead of continuing sign-up
            if(isStartedFromMyprofile) {
                finish()
            } else {
                startActivity(Intent(this, NotificationSettingsActivity::class.java))
            }
        }
    }

    /**
     * Copies each field's current text into userInfo and overwrites the loaded values; when called
     * from verifyBtnClicked, every field is already known to be non-blank.
     */
    override fun saveUserFields() {
        userInfo.inMyFreeTime = inFreeTimeTextField.text.toString()
        userInfo.topQualities = topFiveQualities.text.toString()
        userInfo.cantLiveWithout = cantLiveWithout.text.toString()
        userInfo.proudOf = proudOfTextField.text.toString()
        userInfo.spendMyTime = spendTimeTextField.text.toString()
    }

    /**
     * Marks a single field: any non-whitespace character gives the success background, so "  "
     * counts as empty.
     */
    private fun validateEditTextField(editText: EditText) {
        if (editText.text.isNotBlank()) {
            editText.setBackgroundResource(R.drawable.edit_input_text_color_success)
        } else {
            editText.setBackgroundResource(R.drawable.edit_input_text_color_unselected)
        }
    }

    /**
     * Only swaps the button background, grey while any answer is blank and orange once all five
     * are filled; the button stays clickable either way.
     */
    private fun disableConfirmButton() {
        if (!validateTextFields()) {
            verifyBtn.setBackgroundResource(R.drawable.greybtn)
        } else {
            verifyBtn.setBackgroundResource(R.drawable.orangebtn)
        }
    }

    /**
     * Whitespace-only text counts as blank, so "  " in any one of the five fields makes the result
     * false.
     */
    private fun validateTextFields(): Boolean {
        return (proudOfTextField.text.isNotBlank() &&
               topFiveQualities.text.isNotBlank() &&
               spendTimeTextField.text.isNotBlank() &&
               inFreeTimeTextField.text.isNotBlank() &&
               cantLiveWithout.text.isNotBlank())
    }

    /**
     * The watcher runs after every edit, including a programmatic setText, and updates this
     * field's background and then the button's.
     */
    private fun addEditTextChangeListener(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                validateEditTextField(editText)
                disableConfirmButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}
