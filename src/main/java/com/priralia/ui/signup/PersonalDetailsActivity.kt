/*
 * Collects a signed-in user's personal profile details (education, occupation, origin, ethnicity,
 * languages, religion, residency, relationship, height, weight, body type and a preferred age
 * range) on one screen and copies them into a user object. onCreate binds every view, attaches
 * popup pickers and text watchers, and then asks the database once for the user's profile node.
 * When that node arrives, the user object is built and setUserInfoFields copies its values into
 * the views. Each text change restyles its field and rechecks the whole form to recolor the
 * confirm button. Pressing confirm, once the profile has loaded and validation passes, calls
 * saveUserFields and then either finishes or opens the tags screen.
 */
package com.priralia.ui.signup

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.data.UserDataProvider
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Arrays
import java.util.Locale

/**
 * Fulfils UserDataProvider through saveUserFields (views into userInfo) and setUserInfoFields
 * (userInfo into views).
 */
class PersonalDetailsActivity : AppCompatActivity(),UserDataProvider {

    companion object {
        /**
         * Of the four unit factors, only KGS_TO_LBS is used in this class, because weight is
         * always kept in pounds; for example, 70 kg is saved as 70 × 2.2 = 154.0.
         */
        const val LBS_TO_KGS = 0.453
        const val KGS_TO_LBS = 2.2
        const val CMS_TO_FTS = 0.0328
        const val FTS_TO_CMS = 30.48
        /**
         * Matched in onActivityResult to recognise the result coming back from the language
         * selector.
         */
        const val REQUEST_CODE = 123
        /**
         * Intent extra key that carries the current comma-separated language text to the selector.
         */
        const val SELECTED_LANGUAGES = "selected_languages"
        const val BLACK_COLOR_STRING_RGB = "#000000"

    }
    /**
     * Assigned only in onDataChange, so reading it earlier throws
     * UninitializedPropertyAccessException; registerVerifyBtnClicked checks isInitialized for that
     * reason.
     */
    private lateinit var userInfo: PriraLiaUser
    private lateinit var occupationField: EditText
    private lateinit var educationStatusField: EditText
    private lateinit var ancestralField: EditText
    private lateinit var ethnicityStatusField: EditText
    private lateinit var languageStatusField: EditText
    private lateinit var religiousStatusField: EditText
    private lateinit var residencyStatusField: EditText
    private lateinit var bodyTypeField: EditText
    private lateinit var religiousStatus : ImageView
    private lateinit var residencyStatus : ImageView
    private lateinit var seekBarOlder: SeekBar
    private lateinit var seekBarYounger: SeekBar
    private lateinit var youngerBtn: Button
    private lateinit var olderBtn: Button
    private lateinit var relationStatusField: EditText
    private lateinit var heightField:EditText
    private lateinit var inchesField:EditText

    private lateinit var weightField:EditText
    private lateinit var cmsBtn:RadioButton
    private lateinit var ftsBtn:RadioButton
    private lateinit var kgsBtn:RadioButton
    private lateinit var lbsBtn:RadioButton
    private lateinit var groupHeight:RadioGroup
    private lateinit var confirmButton : Button
    /**
     * Read once when the activity is constructed; if it is null, no profile is requested, userInfo
     * is never assigned and the confirm button does nothing.
     */
    private val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Decides what confirming does: true finishes back to the caller, false continues to
     * TagsActivity.
     */
    private var isStartedFromMyprofile:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_details)

        //region Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toolbarTitleTextView = findViewById<TextView>(R.id.toolbar_title)
        // The action bar's own title is blanked because the title is shown in a separate TextView
        // inside the toolbar.
        supportActionBar!!.title = ""
        toolbarTitleTextView.setText(R.string.personal_details_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            this@PersonalDetailsActivity.finish()
        }
        //endregion

        isStartedFromMyprofile = intent.getBooleanExtra(FragmentMyProfile.TAG,false)

        religiousStatus = findViewById(R.id.img_religious)
        residencyStatus = findViewById(R.id.img_residency)


        religiousStatus.setOnClickListener{
            val alertDialogBuilder  = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(R.string.religious_status)
            alertDialogBuilder.setMessage(R.string.religious_status_tooltip)
            alertDialogBuilder.create().show()
        }



        ancestralField = findViewById(R.id.ancestral)
        // Built once per onCreate and reused by every ancestral popup; Arrays.sort orders the
        // names by String natural order.
        val countryArray = populateCountryList().toTypedArray()
        Arrays.sort(countryArray)
        // Each picker field follows the same pattern: on ACTION_DOWN it shows a popup anchored to
        // the given icon, and returning false leaves the touch to the EditText's normal handling.
        ancestralField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val popup = popupCreator(countryArray, ancestralField,R.id.img_ancestral)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(ancestralField)

        residencyStatus.setOnClickListener{
            val alertDialogBuilder  = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(R.string.residency_status)
            alertDialogBuilder.setMessage(R.string.residency_status_tooltip)
            alertDialogBuilder.create().show()
        }

        religiousStatusField = findViewById(R.id.religiousStatus)
        religiousStatusField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val religiousStatusArray = resources.getStringArray(R.array.religious_status_array)
                val popup = popupCreator(religiousStatusArray, religiousStatusField,R.id.img_religious)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(religiousStatusField)


        residencyStatusField = findViewById(R.id.residencyStatus)
        residencyStatusField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val residencyStatusArray = resources.getStringArray(R.array.residency_status_array)

                val popup = popupCreator(residencyStatusArray, residencyStatusField,R.id.img_residency)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(residencyStatusField)

        occupationField = findViewById(R.id.occupation)
        addEditTextChangeListener(occupationField)

        educationStatusField = findViewById(R.id.education)
        educationStatusField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val educationArray = resources.getStringArray(R.array.education_array)
                val popup = popupCreator(educationArray, educationStatusField,R.id.img_education)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(educationStatusField)

        ethnicityStatusField = findViewById(R.id.ethnicity)
        ethnicityStatusField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val ethnicityArray = resources.getStringArray(R.array.ethnicity_array)


                val popup = popupCreator(ethnicityArray, ethnicityStatusField,R.id.img_ethnicity)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(ethnicityStatusField)


        seekBarOlder = findViewById(R.id.seekbar_older)
        seekBarYounger = findViewById(R.id.seekbar_younger)


        youngerBtn = findViewById(R.id.younger_btn)
        olderBtn = findViewById(R.id.older_btn)

        // The two buttons mirror the seek bars' progress, and saveUserFields parses the age range
        // from the button text rather than from the bars.
        olderBtn.setText(seekBarOlder.getProgress().toString())
        youngerBtn.setText(seekBarYounger.getProgress().toString())

        seekBarOlder.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                olderBtn.setText(progress.toString())

            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }


        })
        seekBarYounger.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                youngerBtn.setText(progress.toString())

            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }


        })

        languageStatusField = findViewById(R.id.languagesISpeak)
        languageStatusField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val intent = Intent(this, LanguageSelectorActivity::class.java)
                // Sends the field's current text so the selector receives the existing choices.
                intent.putExtra(SELECTED_LANGUAGES, languageStatusField.text.toString())
                // The chosen list comes back through onActivityResult under REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE)
            }
            false
        }
        addEditTextChangeListener(languageStatusField)

        relationStatusField = findViewById(R.id.relationshipStatus)
        relationStatusField.setOnTouchListener() { view,event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val relationArray = resources.getStringArray(R.array.relation_status_array)

                val popup = popupCreator(relationArray, relationStatusField,R.id.relation_popup)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(relationStatusField)


        heightField = findViewById(R.id.height)
        addEditTextChangeListener(heightField)

        inchesField = findViewById(R.id.inches)
        addEditTextChangeListener(inchesField)



        weightField = findViewById(R.id.weight)
        addEditTextChangeListener(weightField)

        bodyTypeField = findViewById(R.id.bodyType)
        bodyTypeField.setOnTouchListener(){ view, event ->
            if (event.action == MotionEvent.ACTION_DOWN){
                val bodyArray = resources.getStringArray(R.array.body_type_array)

                val popup = popupCreator(bodyArray, bodyTypeField,R.id.body_popup)
                popup.show()
            }
            false
        }
        addEditTextChangeListener(bodyTypeField)

        confirmButton = findViewById(R.id.register_verify_btn)

        cmsBtn = findViewById(R.id.cms)
        ftsBtn= findViewById(R.id.fts)
        kgsBtn = findViewById(R.id.kgs)
        lbsBtn = findViewById(R.id.lbs)
        groupHeight = findViewById(R.id.groupHeight)
        // Feet mode changes the hint and shows the inches field, and validateTextFields then
        // requires inches as well; centimetre mode hides it again.
        groupHeight.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.fts) {
                heightField.setHint(R.string.feet)
                inchesField.visibility = View.VISIBLE
            }
            else if (checkedId == R.id.cms){
                heightField.setHint(R.string.height)
                inchesField.visibility = View.GONE
            }

        }
        // Populates the member fields with the values retrieved from the user's profile
        initUserDataListener()

    }

    /**
     * True only when every text field except inches is non-empty, one weight unit and one height
     * unit are checked, and, in feet mode, inches is filled. isNotEmpty counts whitespace as
     * filled, while validateEditTextField uses isBlank for styling.
     */
    private fun validateTextFields():Boolean{
        var allRequiredFields = educationStatusField.text.isNotEmpty() &&
                occupationField.text.isNotEmpty() && ethnicityStatusField.text.isNotEmpty() &&
                languageStatusField.text.isNotEmpty() && religiousStatusField.text.isNotEmpty() &&
                residencyStatusField.text.isNotEmpty() && relationStatusField.text.isNotEmpty() &&
                heightField.text.isNotEmpty() && weightField.text.isNotEmpty() &&
                bodyTypeField.text.isNotEmpty() && (kgsBtn.isChecked || lbsBtn.isChecked) &&
                (ftsBtn.isChecked || cmsBtn.isChecked) && ancestralField.text.isNotEmpty()

        if(ftsBtn.isChecked){
            allRequiredFields = allRequiredFields && inchesField.text.isNotEmpty()
        }
        return allRequiredFields
    }
    /**
     * Takes a View, as a click handler does, and ignores it.
     */
    fun registerVerifyBtnClicked(view: View) {
        // Nothing is saved until the profile has loaded.
        if (!::userInfo.isInitialized) return
        // An incomplete form does nothing here; the grey background from disableConfirmButton is
        // the only signal.
        if(validateTextFields()) {
            saveUserFields()
            // Analytics logs "Personal Details Completed" only on the signup path, not when the
            // screen is opened from the profile.
            if(isStartedFromMyprofile) {
                this@PersonalDetailsActivity.finish()
            }
            else {
                val intent = Intent(this, TagsActivity::class.java)
                startActivity(intent)
                FlurryAgent.logEvent("Personal Details Completed")
            }
        }
    }
    // Populate the user info from the database
    private fun initUserDataListener(){
        // Reads userProfiles/<uid> once; with no signed-in user, nothing is requested.
        currUser?.let {
            FirebaseDatabase.getInstance().reference
                    .child(DatabaseKeys.userProfiles)
                    .child(it.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        // A cancelled read is ignored and userInfo stays unassigned, so confirming
                        // never saves.
                        override fun onCancelled(p0: DatabaseError?) {

                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot?) {

                            // Without a profile node userInfo stays unassigned. It runs once,
                            // since the listener is single-value.
                            val userMap = dataSnapshot?.value as HashMap<String, Any>? ?: return
                            userInfo = PriraLiaUser(userMap)
                            setUserInfoFields()

                        }

                    })
        }
    }
    // Adds textChangeListener to EditText passed in
    // Used in onCreate to add to all fields that are required (Mandatory)
    private fun addEditTextChangeListener(editText:EditText){
        // Only afterTextChanged does work. Because setUserInfoFields and the popups use setText,
        // loading the profile or picking an item also fires this, so fields restyle and the button
        // recolors as data fills in.
        editText.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                validateEditTextField(editText)
                disableConfirmButton()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
    }
    // This method will be called afterTextChanged to check if the editText has text
    // then will apply the success background, else will apply the unselected one
    private fun validateEditTextField(editText:EditText){
        // Whitespace-only text gets the unselected background; the text color is changed only in
        // the success branch.
        if(!editText.text.isBlank()){
            editText.setBackgroundResource(R.drawable.edit_input_text_color_success)
            editText.setTextColor(Color.parseColor(BLACK_COLOR_STRING_RGB))

        }
        else {
            editText.setBackgroundResource(R.drawable.edit_input_text_color_unselected)

        }
    }
    // This method checks if all the required fields are filled out or not
    // If the required fields are all filled out then will change background to orangebtn
    // otherwise to greybtn
    private fun disableConfirmButton(){
        // Only the background changes and the button stays clickable, which is why
        // registerVerifyBtnClicked validates again.
        if(!validateTextFields()){
            confirmButton.setBackgroundResource(R.drawable.greybtn)
        }
        else{
            confirmButton.setBackgroundResource(R.drawable.orangebtn)
        }
    }

    /**
     * Copies every view into userInfo. Units follow the checked radio buttons, and each unit label
     * is taken from that button's text; that text must match the literals setUserInfoFields
     * compares against.
     */
    override fun saveUserFields(){
        userInfo.education = educationStatusField.text.toString()
        userInfo.profession = occupationField.text.toString()
        userInfo.ethnicity = ethnicityStatusField.text.toString()
        userInfo.ancestralOriginCountry = ancestralField.text.toString()
        userInfo.language = languageStatusField.text.toString()
        // Keeps both the raw text and a trimmed list; for example, "English, French" becomes
        // ["English", "French"].
        val languageList = languageStatusField.text.toString().split(",").map { it.trim() }
        userInfo.setLanguageCellSelectionPopulation(languageList)
        userInfo.religion= religiousStatusField.text.toString()
        userInfo.residency = residencyStatusField.text.toString()
        userInfo.relationship = relationStatusField.text.toString()
        // validateTextFields has already required one height unit and one weight unit to be
        // checked, so one branch of each pair runs.
        if(cmsBtn.isChecked){
            // Centimetres are stored whole as a Long, while feet and inches are stored as Doubles
            // in separate properties.
            userInfo.cmHeight = heightField.text.toString().toLong()
            userInfo.heightUnit = cmsBtn.text.toString()
        }
        else if(ftsBtn.isChecked){
            userInfo.feetValue = heightField.text.toString().toDouble()
            userInfo.inchesValue = inchesField.text.toString().toDouble()
            userInfo.heightUnit = ftsBtn.text.toString()
        }

        if(kgsBtn.isChecked){
            // Kilograms are converted to pounds before storing, so weightLb is always in pounds;
            // for example, 70 kg becomes 154.0.
            userInfo.weightLb = weightField.text.toString().toDouble() * KGS_TO_LBS
            userInfo.weightUnit = kgsBtn.text.toString()
        }
        else if(lbsBtn.isChecked){
            userInfo.weightLb = weightField.text.toString().toDouble()
            userInfo.weightUnit = lbsBtn.text.toString()
        }
        userInfo.body = bodyTypeField.text.toString()
        // The button text always comes from an Int progress value, so it parses as a Long.
        userInfo.maxYearsAboveAge = olderBtn.text.toString().toLong()
        userInfo.minYearsBelowAge = youngerBtn.text.toString().toLong()
    }


    /**
     * Fills views only from non-null, non-empty values and leaves the rest untouched. Unit
     * selection compares against "Kgs", "Lbs", "Cms" and "Fts"; any other stored label checks no
     * radio button and shows no weight or height.
     */
    override fun setUserInfoFields(){
        if(!userInfo.education.isNullOrEmpty()){
            educationStatusField.setText(userInfo.education)
        }
        if(!userInfo.profession.isNullOrEmpty()){
            occupationField.setText(userInfo.profession)
        }
        if(!userInfo.ancestralOriginCountry.isNullOrEmpty()){
            ancestralField.setText(userInfo.ancestralOriginCountry)
        }
        if(!userInfo.ethnicity.isNullOrEmpty()){
            ethnicityStatusField.setText(userInfo.ethnicity)
        }
        if(!userInfo.language.isNullOrEmpty()){
            languageStatusField.setText(userInfo.language)
        }
        if(!userInfo.religion.isNullOrEmpty()){
            religiousStatusField.setText(userInfo.religion)
        }
        if(!userInfo.residency.isNullOrEmpty()){
            residencyStatusField.setText(userInfo.residency)
        }
        if(!userInfo.relationship.isNullOrEmpty()){
            relationStatusField.setText(userInfo.relationship)
        }
        if(userInfo.weightUnit != null){
            if(userInfo.weightUnit == "Kgs"){
                kgsBtn.isChecked = true
                if(userInfo.weightLb != null)
                {
                    // Reverses the save conversion and rounds to a whole number; for example,
                    // 154.0 / 2.2 = 70.0 shows "70", and 71 kg saved as 156.2 comes back as 71.
                    weightField.setText(Math.round(userInfo.weightLb.toString().toDouble() / KGS_TO_LBS).toString())
                }
            }
            else if(userInfo.weightUnit == "Lbs"){
                lbsBtn.isChecked = true
                // Pounds are shown as the stored Double, for example "154.0".
                weightField.setText(userInfo.weightLb.toString())
            }
        }
        if(userInfo.heightUnit != null){
            if(userInfo.heightUnit == "Cms"){
                cmsBtn.isChecked = true
                heightField.setText(userInfo.cmHeight?.toString() ?: "")
            }
            else if(userInfo.heightUnit == "Fts"){
                ftsBtn.isChecked = true
                heightField.setText(userInfo.feetValue?.toString() ?: "")
                inchesField.setText(userInfo.inchesValue?.toString() ?: "")
            }
        }
        if(!userInfo.body.isNullOrEmpty()){
            bodyTypeField.setText(userInfo.body)
        }
        if(userInfo.maxYearsAboveAge != null){
            // Setting progress fires onProgressChanged, which also updates the button text that
            // saveUserFields later reads; SeekBar clamps values outside its range.
            seekBarOlder.progress = userInfo.maxYearsAboveAge!!.toInt()
        }
        if(userInfo.minYearsBelowAge != null){
            seekBarYounger.progress = userInfo.minYearsBelowAge!!.toInt()
        }
    }

    /**
     * Joins the returned language names with ", " and skips empty entries; for example,
     * ["English", "French"] becomes "English, French". Setting the field then fires its text
     * watcher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    val languages = data.getStringArrayListExtra(LanguageSelectorActivity.SELECTED_LANGUAGE_LIST)
                    var text = ""
                    for (i in 0..languages.size - 1) {
                        if (languages[i] != "") {
                            if (i != languages.size - 1) {
                                text += languages[i] + ", "
                            } else {
                                text += languages[i]
                            }
                        }
                    }
                    languageStatusField.setText(text)
                }
            }
        }
    }

    private fun populateCountryList(): List<String> {
        // Maps each ISO country code to its English display name, for example "FR" to "France",
        // giving one entry per code.
        val isoCountryValues = Locale.getISOCountries()
        val countryList = ArrayList<String>(isoCountryValues.size)
        for (countryValue in isoCountryValues) {
            countryList.add(Locale("en", countryValue).displayCountry)
        }
        return countryList
    }

    /**
     * Builds a new PopupMenu on each touch, anchored to the view with the given id. It inflates a
     * base menu resource, then appends each item as a title.
     */
    private fun popupCreator(items : Array<String>,editText: EditText,viewResource:Int):PopupMenu{
        val popup = PopupMenu(this,findViewById(viewResource))
        menuInflater.inflate(R.menu.menu_religious_status,popup.menu)
        for(item in items){
            popup.menu.add(item)
        }
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // Writing the chosen title fires the field's text watcher, so the style and
                // confirm state update.
                editText.setText(item?.title)
                popup.dismiss()

                // Returning true marks the click as handled.
                return true
            }
        })
        return popup
    }
}
