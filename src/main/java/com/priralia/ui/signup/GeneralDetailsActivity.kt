/*
 * An Android sign-up and profile screen that collects a user's general details: names, nickname,
 * email, mobile number, birth date, city and gender. onCreate binds the fields and attaches text
 * watchers that recolor each field and the confirm button by rerunning the whole-form validation.
 * It also wires a date picker and a city autocomplete to the birth date and location fields. It
 * then reads the signed-in user's profile record once from the Firebase database into userInfo and
 * fills the form from it. On confirm, if the record has loaded and every field validates, the
 * field values are written back into userInfo, and the screen either finishes or moves on to
 * PersonalDetailsActivity.
 */
package com.priralia.ui.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.data.UserDataProvider
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.ui.login.MainActivity
import com.priralia.ui.login.TermOfServiceActivity
import com.priralia.util.VerifierUtils
import com.flurry.android.FlurryAgent
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements UserDataProvider through saveUserFields (form to userInfo) and setUserInfoFields
 * (userInfo to form).
 */
class GeneralDetailsActivity : AppCompatActivity(), UserDataProvider {

    private lateinit var firstNameField: EditText
    private lateinit var lastNameField: EditText
    private lateinit var nickNameField: EditText
    private lateinit var emailAddressField: EditText
    private lateinit var mobileNumberField: EditText
    private lateinit var birthDateField: EditText
    private lateinit var locationField: EditText
    private lateinit var maleBtn: RadioButton
    private lateinit var femaleBtn: RadioButton
    private lateinit var confirmButton: Button
    /**
     * The loaded profile object, shared by saveUserFields and setUserInfoFields.
     */
    private lateinit var userInfo: PriraLiaUser
    /**
     * Stored birth date form. The 'Z' is a quoted literal, so parsing and formatting use the
     * device's default time zone, not UTC; "1990-05-14T00:00Z" round-trips with "14 May 1990" in
     * dateFormat.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
    /**
     * Display form of the birth date, such as "14 May 1990". It is also the form saveUserFields
     * expects to parse from the field.
     */
    private val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
    /**
     * A further stored form that is accepted when reading, such as "May 14, 1990", and shown in
     * dateFormat.
     */
    private val iosDateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
    /**
     * Captured once when the activity is constructed. If no user is signed in it is null and no
     * profile is ever loaded.
     */
    private val currUser: FirebaseUser?

    private var isStartedFromMyprofile: Boolean = false

    companion object {
        /**
         * Request code that ties the autocomplete launch to its result in onActivityResult.
         */
        var PLACES_REQUEST = 22
            private set
        var TAG = "GeneralDetailsActivity"
            private set
    }

    init {
        currUser = FirebaseAuth.getInstance().currentUser
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_details)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBarTitle = findViewById(R.id.toolbar_title) as TextView
        supportActionBar!!.title = ""
        actionBarTitle.setText(R.string.general_details_toolbar_title)
        // True when this screen was opened from the terms of service step.
        val isStartedFromTermOfServices = intent.getBooleanExtra(TermOfServiceActivity.TAG, false)

        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Coming from the terms of service, back goes to MainActivity instead of returning
                // to the previous screen.
                if (isStartedFromTermOfServices) {
                    val goToHomeIntent = Intent(this@GeneralDetailsActivity, MainActivity::class.java)
                    startActivity(goToHomeIntent)
                    finish()
                } else {
                    finish()
                }

            }
        })

        FlurryAgent.logEvent("General Details Page View")

        // Decides in registerVerifyBtnClicked whether confirming just closes this screen or
        // continues the sign-up flow.
        isStartedFromMyprofile = intent.getBooleanExtra(FragmentMyProfile.TAG, false)

        firstNameField = findViewById(R.id.firstNameEditText)
        addEditTextChangeListener(firstNameField)

        lastNameField = findViewById(R.id.lastNameEditText)
        addEditTextChangeListener(lastNameField)

        nickNameField = findViewById(R.id.nickNameEditText)
        addEditTextChangeListener(nickNameField)

        emailAddressField = findViewById(R.id.emailAddressRegisterEditText)
        // The email field gets its own watcher because its success color depends on VerifierUtils
        // rather than on being non-blank.
        emailAddressField.addTextChangedListener(object : TextWatcher {


            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (isValidEmailAddress) {
                    emailAddressField.setBackgroundResource(R.drawable.edit_input_text_color_success)
                } else {
                    emailAddressField.setBackgroundResource(R.drawable.edit_input_text_color_unselected)
                }
                disableConfirmButton()
            }
        })

        mobileNumberField = findViewById(R.id.mobileNumberEditText)
        addEditTextChangeListener(mobileNumberField)

        birthDateField = findViewById(R.id.birthDateEditText)
        addEditTextChangeListener(birthDateField)
        // A new picker is created on each onCreate and told which field to write the chosen date
        // into.
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setParameters(birthDateField)
        // A picker left open when the screen was recreated is restored without its field.
        (supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment?)?.setParameters(birthDateField)
        // The picker is shown on ACTION_UP so that one tap opens it once. Returning false lets the
        // EditText still handle the touch itself.
        birthDateField.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
                }
                return false
            }
        })
        birthDateField.isFocusableInTouchMode = true

        locationField = findViewById(R.id.locationEditText)
        addEditTextChangeListener(locationField)

        confirmButton = findViewById(R.id.register_verify_btn)
        maleBtn = findViewById(R.id.male_btn)
        maleBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                disableConfirmButton()
            }
        })
        femaleBtn = findViewById(R.id.female_btn)
        femaleBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                disableConfirmButton()
            }
        })

        // A tap opens the full-screen Places autocomplete restricted to cities; the chosen place
        // comes back through onActivityResult. If building or starting the intent throws, the
        // error is logged and the field is left as it was.
        locationField.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    try {
                        val typeFilter = AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build()
                        val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                .setFilter(typeFilter)
                                .build(this@GeneralDetailsActivity)
                        startActivityForResult(intent, PLACES_REQUEST)
                    } catch (e: Exception) {
                        Log.e(TAG, Log.getStackTraceString(e))
                    }

                }
                return false
            }
        })
        // Runs after every field is bound, because the load callback writes into those fields.
        initUserDataListener()
    }

    private fun initUserDataListener() {
        if (currUser != null) {
            val userDatabase = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
            // Reads the record at userProfiles/<uid> once; later changes to the database do not
            // update the form.
            userDatabase.child(currUser.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // A missing record (null value) becomes an empty map, so userInfo is still
                    // created and the form stays blank.
                    val userMap = dataSnapshot?.value as HashMap<String, Any?>? ?: HashMap()
                    // userInfo is assigned only here, so saveUserFields and setUserInfoFields need
                    // this callback to have run first; a confirm tap before it does nothing.
                    userInfo = PriraLiaUser(userMap)

                    // Each setText here fires the watchers, so loaded fields turn to the success
                    // color and the button state refreshes.
                    setUserInfoFields()
                }

                // On cancellation userInfo stays unassigned, the form stays empty and confirm
                // does nothing.
                override fun onCancelled(error: DatabaseError?) {

                }
            })
        }
    }

    /**
     * The gender comes from the buttons' label text. When called through registerVerifyBtnClicked,
     * validation has already required one button to be checked. A typed date such as "14 May 1990"
     * is stored as "1990-05-14T00:00Z".
     */
    @Throws(ParseException::class)
    override fun saveUserFields() {
        userInfo.firstName = firstNameField.text.toString()
        userInfo.lastName = lastNameField.text.toString()
        userInfo.nickName = nickNameField.text.toString()
        if (maleBtn.isChecked) {
            userInfo.gender = maleBtn.text.toString()
        } else {
            userInfo.gender = femaleBtn.text.toString()
        }
        userInfo.emailAddress = emailAddressField.text.toString()
        userInfo.mobileNumber = mobileNumberField.text.toString()
        // A date not in dateFormat, such as a stored one shown unchanged, is saved unchanged.
        userInfo.dateOfBirth = try {
            isoDateFormat.format(dateFormat.parse(birthDateField.text.toString()))
        } catch (ex: ParseException) {
            birthDateField.text.toString()
        }
        userInfo.location = locationField.text.toString()
    }

    /**
     * Only non-empty stored values are copied into the form. Email, birth date and gender are also
     * locked once they have a value, so those three can be entered only once.
     */
    override fun setUserInfoFields() {
        if (!userInfo.firstName.isNullOrEmpty()) {
            firstNameField.setText(userInfo.firstName)
        }
        if (!userInfo.lastName.isNullOrEmpty()) {
            lastNameField.setText(userInfo.lastName)
        }
        if (!userInfo.nickName.isNullOrEmpty()) {
            nickNameField.setText(userInfo.nickName)
        }
        if (!userInfo.email.isNullOrEmpty()) {
            emailAddressField.setText(userInfo.email)
            // With no input type and no focus, the stored email stays shown but cannot be edited.
            emailAddressField.inputType = InputType.TYPE_NULL
            emailAddressField.isFocusable = false
            emailAddressField.isFocusableInTouchMode = false
        }
        if (!userInfo.mobileNumber.isNullOrEmpty()) {
            mobileNumberField.setText(userInfo.mobileNumber)
        }
        if (!userInfo.dateOfBirth.isNullOrEmpty()) {
            // disable datepicker date by setting touchlistenr to null
            birthDateField.setOnTouchListener(null)
            // format date according to the date format

            try {
                // Tries the stored forms in order: ISO, then "MMM dd, yyyy", then the display form
                // itself. Any that parses is shown as "dd MMM yyyy"; if none does, the raw stored
                // text is shown.
                birthDateField.setText(dateFormat.format(isoDateFormat.parse(userInfo.dateOfBirth)))
            } catch (ex: ParseException) {
                try {
                    birthDateField.setText(dateFormat.format(iosDateFormat.parse(userInfo.dateOfBirth)))
                } catch (ex1: ParseException) {
                    try {
                        birthDateField.setText(dateFormat.format(dateFormat.parse(userInfo.dateOfBirth)))
                    } catch (ex2: ParseException) {
                        birthDateField.setText(userInfo.dateOfBirth)
                    }

                }

            }

        }
        if (!userInfo.gender.isNullOrEmpty()) {
            // disable gender buttons by setting it to false
            maleBtn.isEnabled = false
            femaleBtn.isEnabled = false
            // Matching is exact and case-sensitive. "Male" sends 0 to Flurry and "Female" sends 1.
            // Any other stored string checks neither button, and both stay disabled.
            if (userInfo.gender == "Male") {
                maleBtn.isChecked = true
                FlurryAgent.setGender(0.toByte())
            } else if (userInfo.gender == "Female") {
                femaleBtn.isChecked = true
                FlurryAgent.setGender(1.toByte())
            }
        }
        if (!userInfo.location.isNullOrEmpty()) {
            locationField.setText(userInfo.location)
            // The location text itself is used as the Flurry event name.
            FlurryAgent.logEvent(userInfo.location)
        }
    }

    /**
     * The place is read only for this request code and an OK result; a cancelled autocomplete
     * leaves the field unchanged. Setting the address text fires the location field's watcher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLACES_REQUEST && resultCode == Activity.RESULT_OK) {
            val place = PlacePicker.getPlace(this, data)
            locationField.setText(place.address)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Reads the current field text on every access, so it always reflects what is typed now.
     */
    val isValidEmailAddress: Boolean
        get() = VerifierUtils.isEmailAddressValid(emailAddressField.text.toString())

    /**
     * Opened from My Profile, the screen just finishes after saving. Otherwise
     * PersonalDetailsActivity starts on top of it without finishing it, so back returns here.
     */
    @Throws(ParseException::class)
    fun registerVerifyBtnClicked(view: View) {
        // Nothing is saved until the profile has loaded.
        if (!::userInfo.isInitialized) return
        if (validateTextFields()) {
            saveUserFields()
            if (isStartedFromMyprofile) {
                finish()
            } else {
                val personalDetailsIntent = Intent(this, PersonalDetailsActivity::class.java)
                startActivity(personalDetailsIntent)
                FlurryAgent.logEvent("General Details Completed")
            }
        }
    }

    /**
     * Method to validate all text fields and return the result.
     *
     * @return boolean returns true if all text fields pass validation. Returns false if any text field does not pass validation.
     */
    private fun validateTextFields(): Boolean {
        // Checks run in this order and the first failure returns false. Blank means empty or
        // whitespace only, so "   " fails. All eight conditions must pass for true.
        return if (firstNameField.text.isBlank()) {
            false
        } else if (lastNameField.text.isBlank()) {
            false
        } else if (locationField.text.isBlank()) {
            false
        } else if (mobileNumberField.text.isBlank()) {
            false
        } else if (!isValidEmailAddress) {
            false
        } else if (birthDateField.text.isBlank()) {
            false
        } else if (!maleBtn.isChecked && !femaleBtn.isChecked) {
            false
        } else if (nickNameField.text.isBlank()) {
            false
        } else {
            true
        }
    }

    /**
     * Method to grey out the confirm button on this page while any field fails validation
     */
    private fun disableConfirmButton() {
        // Only the background changes. The button stays clickable, and registerVerifyBtnClicked
        // validates again before saving.
        if (!validateTextFields()) {
            confirmButton.setBackgroundResource(R.drawable.greybtn)
        } else {
            confirmButton.setBackgroundResource(R.drawable.orangebtn)
        }
    }

    /**
     * Add text change listener to edittext
     *
     * @param editText edittext to add the listener
     */
    private fun addEditTextChangeListener(editText: EditText) {
        // Shared watcher for the plain text fields. Each change recolors that field, then recolors
        // the button from the whole form.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Validate field on text change
                validateEditTextField(editText)
                disableConfirmButton()
            }
        })
    }

    /**
     * Change the background color if edit text field has a value
     *
     * @param editText edittext field to validate and set the background color
     */
    private fun validateEditTextField(editText: EditText) {
        // Per-field coloring uses only the blank check, whereas the button also depends on the
        // email format and the gender choice.
        if (!editText.text.isBlank()) {
            editText.setBackgroundResource(R.drawable.edit_input_text_color_success)
        } else {
            editText.setBackgroundResource(R.drawable.edit_input_text_color_unselected)
        }
    }

    private fun initializeEyes() {}

}
