/*
 * Robolectric tests that walk a signed-up user through the profile screens: general details,
 * personal details, tags, pictures, questions, notification settings and the about-yourself
 * screen. Each test builds a screen with an intent, fills its views directly, presses its confirm
 * button and then checks two things: the class of the activity that screen started, and the values
 * read back under userProfiles/<uid>. Passing the FragmentMyProfile.TAG extra makes a screen
 * finish on save instead of starting the next step. The helpers start, click, touch and
 * pickBirthDate call idle() after acting, so the checks that follow see the outcome of the action.
 */
package com.priralia.signup

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.priralia.AppTest
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.ui.homescreen.settings.FragmentSettings
import com.priralia.ui.homescreen.settings.MainSettingsActivity
import com.priralia.ui.profile.AboutYourselfActivity
import com.priralia.ui.signup.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SignUpProfileTest : AppTest() {

    /**
     * A full stored profile in centimetres and pounds, used as the starting point for the
     * conversion test, where the weight field must open showing 150.
     */
    private val personalProfile = mapOf<String, Any?>(
            DatabaseKeys.education to "Doctorate", DatabaseKeys.profession to "Baker",
            DatabaseKeys.ethnicity to "Mixed", DatabaseKeys.ancestralOriginCountry to "Portugal",
            DatabaseKeys.language to "English", DatabaseKeys.religion to "Religious",
            DatabaseKeys.residency to "Citizen", DatabaseKeys.relationship to "Widowed",
            DatabaseKeys.body to "Slim", DatabaseKeys.cmHeight to 170L, DatabaseKeys.heightUnit to "Cms",
            DatabaseKeys.weightLb to 150L, DatabaseKeys.weightUnit to "Lbs")

    // ---- job 7: general details ----

    @Test
    fun generalDetailsFillFromTheProfileSaveAndGoOnToPersonalDetails() {
        // The first name comes from the stored profile map and the email from the address passed
        // to signUp, and both are expected to be filled in already.
        val uid = signUp("ann@example.com", mapOf(DatabaseKeys.firstName to "Ann"))
        val screen = start(GeneralDetailsActivity::class.java)
        assertEquals("Ann", textOf(screen, R.id.firstNameEditText))
        assertEquals("ann@example.com", textOf(screen, R.id.emailAddressRegisterEditText))

        type(screen, R.id.lastNameEditText, "Silva")
        type(screen, R.id.nickNameEditText, "annie")
        type(screen, R.id.mobileNumberEditText, "+351 555 0100")
        screen.findViewById<View>(R.id.male_btn).performClick()
        pickBirthDate(screen, 1990, Calendar.MAY, 3)
        assertEquals("03 May 1990", textOf(screen, R.id.birthDateEditText))
        // The city arrives through PlaceAutocompleteActivity's result, handed back by pickCity.
        pickCity(screen, "Lisbon")
        assertEquals("Lisbon", textOf(screen, R.id.locationEditText))
        click(screen, R.id.register_verify_btn)

        assertEquals(PersonalDetailsActivity::class.java.name, nextName(screen))
        val saved = stored(uid)
        // Each expected value pairs with the key at the same position in the second list.
        assertEquals(listOf("Ann", "Silva", "annie", "ann@example.com", "+351 555 0100", "Male", "1990-05-03T00:00Z", "Lisbon"),
                listOf(DatabaseKeys.firstName, DatabaseKeys.lastName, DatabaseKeys.nickName, DatabaseKeys.emailAddress,
                        DatabaseKeys.mobileNumber, DatabaseKeys.gender, DatabaseKeys.dateOfBirth, DatabaseKeys.location).map { saved[it] })

        // From My Profile the saved values come back, gender is locked, and saving returns there
        val again = start(GeneralDetailsActivity::class.java, Intent().putExtra(FragmentMyProfile.TAG, true))
        assertEquals("03 May 1990", textOf(again, R.id.birthDateEditText))
        assertTrue(again.findViewById<CompoundButton>(R.id.male_btn).isChecked)
        assertFalse(again.findViewById<View>(R.id.female_btn).isEnabled)
        type(again, R.id.nickNameEditText, "nan")
        click(again, R.id.register_verify_btn)
        // With the My Profile extra, confirming finishes the screen and starts nothing, so
        // nextStarted gives null.
        assertTrue(again.isFinishing)
        assertNull(nextStarted(again))
        assertEquals("nan", stored(uid, DatabaseKeys.nickName))
    }

    @Test
    fun generalDetailsRequireEveryFieldAGenderAndAValidEmail() {
        val uid = signUp("bob@example.com")
        val screen = start(GeneralDetailsActivity::class.java)
        val fields = mapOf(R.id.firstNameEditText to "Bob", R.id.lastNameEditText to "Stone", R.id.nickNameEditText to "bo",
                R.id.mobileNumberEditText to "555", R.id.birthDateEditText to "01 Jan 1980", R.id.locationEditText to "Porto")
        // Every text field is filled but no gender is chosen, so the first confirm must start
        // nothing.
        fields.forEach { (id, text) -> type(screen, id, text) }
        click(screen, R.id.register_verify_btn)
        assertNull("no gender", nextStarted(screen))
        screen.findViewById<View>(R.id.female_btn).performClick()

        // Each field in turn, email included, is set to two spaces, so whitespace alone counts as
        // empty. It is restored before the next field, which leaves exactly one field blank for
        // each confirm.
        for ((id, text) in fields + (R.id.emailAddressRegisterEditText to "bob@example.com")) {
            type(screen, id, "  ")
            click(screen, R.id.register_verify_btn)
            assertNull("blank ${screen.resources.getResourceEntryName(id)}", nextStarted(screen))
            type(screen, id, text)
        }
        // An address with no dot after the @ is refused.
        type(screen, R.id.emailAddressRegisterEditText, "bob@example")
        click(screen, R.id.register_verify_btn)
        assertNull("bad email", nextStarted(screen))
        // None of the refused confirms has written anything to the profile.
        assertNull(stored(uid, DatabaseKeys.firstName))

        type(screen, R.id.emailAddressRegisterEditText, "bob@example.com")
        click(screen, R.id.register_verify_btn)
        assertEquals(PersonalDetailsActivity::class.java.name, nextName(screen))
        assertEquals("Female", stored(uid, DatabaseKeys.gender))
    }

    @Test
    fun birthDateMustBeAtLeastEighteenYearsAgoCountingToday() {
        signUp("cy@example.com")
        // A birthday exactly eighteen years before today is the latest date the screen accepts.
        val eighteenToday = Calendar.getInstance().apply { add(Calendar.YEAR, -18) }
        val screen = start(GeneralDetailsActivity::class.java)
        pickBirthDate(screen, eighteenToday.get(Calendar.YEAR), eighteenToday.get(Calendar.MONTH), eighteenToday.get(Calendar.DAY_OF_MONTH))
        // The accepted date is shown in US-locale "dd MMM yyyy", and no refusal dialog appears.
        assertEquals(SimpleDateFormat("dd MMM yyyy", Locale.US).format(eighteenToday.time), textOf(screen, R.id.birthDateEditText))
        assertFalse(ShadowDialog.getLatestDialog() is android.support.v7.app.AlertDialog)

        // apply changes eighteenToday itself, so this is the same Calendar moved one day later,
        // which makes the user one day short of eighteen. The checks on the first date have
        // already run.
        val eighteenTomorrow = eighteenToday.apply { add(Calendar.DAY_OF_MONTH, 1) }
        val other = start(GeneralDetailsActivity::class.java)
        pickBirthDate(other, eighteenTomorrow.get(Calendar.YEAR), eighteenTomorrow.get(Calendar.MONTH), eighteenTomorrow.get(Calendar.DAY_OF_MONTH))
        // A refused date leaves the field empty and shows an AlertDialog with the age-restriction
        // text.
        assertEquals("", textOf(other, R.id.birthDateEditText))
        val refusal = ShadowDialog.getLatestDialog()
        assertTrue(refusal is android.support.v7.app.AlertDialog && refusal.isShowing)
        assertEquals(other.getString(R.string.age_restriction_dialog_body), refusal.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun aBirthDatePickerOpenWhileTheScreenIsRecreatedStillFillsTheField() {
        signUp("olga@example.com")
        val controller = Robolectric.buildActivity(GeneralDetailsActivity::class.java).setup()
        touch(controller.get().findViewById(R.id.birthDateEditText), MotionEvent.ACTION_UP)
        // The picker opened before recreation is found again by its fragment tag in the new
        // activity, so it is not opened a second time.
        val screen = controller.recreate().get()
        pickBirthDate(screen, 1990, Calendar.MAY, 3, open = false)
        assertEquals("03 May 1990", textOf(screen, R.id.birthDateEditText))
    }

    @Test
    fun aStoredBirthDateInAnotherFormatIsSavedUnchanged() {
        // The stored birth date is in a form other than the one the picker writes.
        val uid = signUp("pia@example.com", mapOf(DatabaseKeys.firstName to "Pia", DatabaseKeys.lastName to "Roe",
                DatabaseKeys.nickName to "pi", DatabaseKeys.mobileNumber to "555", DatabaseKeys.gender to "Female",
                DatabaseKeys.dateOfBirth to "1990/05/03", DatabaseKeys.location to "Porto"))
        val screen = start(GeneralDetailsActivity::class.java, Intent().putExtra(FragmentMyProfile.TAG, true))
        // The stored birth date is shown exactly as stored, and saving writes the same string back
        // rather than reformatting it.
        assertEquals("1990/05/03", textOf(screen, R.id.birthDateEditText))
        click(screen, R.id.register_verify_btn)
        assertTrue(screen.isFinishing)
        assertEquals("1990/05/03", stored(uid, DatabaseKeys.dateOfBirth))
    }

    @Test
    fun confirmWithNoProfileLoadedDoesNothing() {
        // Nobody is signed in, so no profile is read
        val general = start(GeneralDetailsActivity::class.java)
        mapOf(R.id.firstNameEditText to "Nell", R.id.lastNameEditText to "Hart", R.id.nickNameEditText to "nel",
                R.id.mobileNumberEditText to "555", R.id.emailAddressRegisterEditText to "nell@example.com",
                R.id.birthDateEditText to "01 Jan 1980", R.id.locationEditText to "Porto").forEach { (id, text) -> type(general, id, text) }
        general.findViewById<View>(R.id.female_btn).performClick()
        val personal = start(PersonalDetailsActivity::class.java)
        listOf(R.id.education, R.id.occupation, R.id.ethnicity, R.id.languagesISpeak, R.id.religiousStatus, R.id.residencyStatus,
                R.id.relationshipStatus, R.id.bodyType, R.id.ancestral, R.id.height, R.id.weight).forEach { type(personal, it, "7") }
        // A unit is chosen for both height and weight, so only the missing profile can stop the
        // confirm.
        listOf(R.id.cms, R.id.lbs).forEach { personal.findViewById<View>(it).performClick() }
        val questions = start(QuestionsActivity::class.java)
        listOf(R.id.proud_about, R.id.five_things_could_not_live_without, R.id.spend_most_time, R.id.top_five_qualities,
                R.id.in_free_time).forEach { type(questions, it, "a") }
        // Each of the three screens is confirmed in turn, and none may start another activity.
        for ((screen, button) in listOf(general to R.id.register_verify_btn, personal to R.id.register_verify_btn, questions to R.id.verify_btn)) {
            click(screen, button)
            assertNull(nextStarted(screen))
        }
    }

    // ---- job 8: personal details ----

    @Test
    fun personalDetailsFromPopupsAndLanguagesGoOnToTags() {
        val uid = signUp("dee@example.com")
        val screen = start(PersonalDetailsActivity::class.java)
        // Each popup field is paired with its string array, and the second entry of that array is
        // the one chosen.
        val popups = listOf(R.id.education to R.array.education_array, R.id.ethnicity to R.array.ethnicity_array,
                R.id.religiousStatus to R.array.religious_status_array, R.id.residencyStatus to R.array.residency_status_array,
                R.id.relationshipStatus to R.array.relation_status_array, R.id.bodyType to R.array.body_type_array)
        for ((id, array) in popups) {
            choose(screen, id, screen.resources.getStringArray(array)[1])
        }
        choose(screen, R.id.ancestral, "Portugal")
        type(screen, R.id.occupation, "Baker")

        // ACTION_DOWN on the languages field starts the selector for a result. The test starts
        // that intent itself and feeds the selector's result back with receiveResult, because
        // Robolectric does not deliver the result between the two activities on its own.
        touch(screen.findViewById(R.id.languagesISpeak), MotionEvent.ACTION_DOWN)
        val request = nextStarted(screen)!!
        val languages = start(LanguageSelectorActivity::class.java, request)
        val rows = cells(languages, R.id.languagesListView)
        // Rows are found by their visible name; afterwards the field lists the chosen languages
        // joined by ", ".
        for (name in listOf("English", "Arabic")) {
            rows.first { it.findViewById<TextView>(R.id.language_text).text == name }.performClick()
        }
        languages.findViewById<View>(R.id.register_languages_btn).performClick()
        shadowOf(screen).receiveResult(request, shadowOf(languages).resultCode, shadowOf(languages).resultIntent)
        assertEquals("English, Arabic", textOf(screen, R.id.languagesISpeak))

        screen.findViewById<View>(R.id.cms).performClick()
        type(screen, R.id.height, "170")
        screen.findViewById<View>(R.id.lbs).performClick()
        type(screen, R.id.weight, "150")
        // A progress of 5 on the older bar is stored as maxYearsAboveAge 5, and minYearsBelowAge
        // stays 0.
        screen.findViewById<SeekBar>(R.id.seekbar_older).progress = 5
        click(screen, R.id.register_verify_btn)

        assertEquals(TagsActivity::class.java.name, nextName(screen))
        val saved = stored(uid)
        assertEquals(popups.map { screen.resources.getStringArray(it.second)[1] },
                listOf(DatabaseKeys.education, DatabaseKeys.ethnicity, DatabaseKeys.religion, DatabaseKeys.residency,
                        DatabaseKeys.relationship, DatabaseKeys.body).map { saved[it] })
        // The languages are saved twice, as joined text and as a list. Whole numbers come back as
        // Long.
        assertEquals(listOf("Portugal", "Baker", "English, Arabic", listOf("English", "Arabic"), 170L, "Cms", 150L, "Lbs", 5L, 0L),
                listOf(DatabaseKeys.ancestralOriginCountry, DatabaseKeys.profession, DatabaseKeys.language,
                        DatabaseKeys.languageCellSelectionPopulation, DatabaseKeys.cmHeight, DatabaseKeys.heightUnit,
                        DatabaseKeys.weightLb, DatabaseKeys.weightUnit, DatabaseKeys.maxYearsAboveAge,
                        DatabaseKeys.minYearsBelowAge).map { saved[it] })
    }

    @Test
    fun noLanguageChosenYetStartsTheSelectorWithNone() {
        // An empty SELECTED_LANGUAGES string preselects no rows, and confirming returns an empty
        // list rather than a list holding one empty name.
        val languages = start(LanguageSelectorActivity::class.java, Intent().putExtra(PersonalDetailsActivity.SELECTED_LANGUAGES, ""))
        languages.findViewById<View>(R.id.register_languages_btn).performClick()
        assertEquals(emptyList<String>(),
                shadowOf(languages).resultIntent.getStringArrayListExtra(LanguageSelectorActivity.SELECTED_LANGUAGE_LIST))
    }

    @Test
    fun kilogramsAreStoredAsPoundsAndFeetNeedInches() {
        val uid = signUp("eve@example.com", personalProfile)
        val screen = start(PersonalDetailsActivity::class.java, Intent().putExtra(FragmentMyProfile.TAG, true))
        assertEquals("150", textOf(screen, R.id.weight))
        // 70 kg must be stored as 154 lb (70 × 2.2). It is compared as a Double with a tolerance
        // because the stored number may not be a Long.
        screen.findViewById<View>(R.id.kgs).performClick()
        type(screen, R.id.weight, "70")
        // Choosing feet shows the inches field, and confirming with inches empty keeps the screen
        // open.
        screen.findViewById<View>(R.id.fts).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.inches).visibility)
        type(screen, R.id.height, "5")
        click(screen, R.id.register_verify_btn)
        assertFalse("feet without inches", screen.isFinishing)
        type(screen, R.id.inches, "7")
        click(screen, R.id.register_verify_btn)
        assertTrue(screen.isFinishing)

        val saved = stored(uid)
        assertEquals(154.0, (saved[DatabaseKeys.weightLb] as Number).toDouble(), 1e-9)
        // Feet and inches are stored as two whole numbers, with heightUnit set to "Fts".
        assertEquals(listOf("Kgs", 5L, 7L, "Fts"), listOf(DatabaseKeys.weightUnit, DatabaseKeys.feetValue,
                DatabaseKeys.inchesValue, DatabaseKeys.heightUnit).map { saved[it] })

        // Reopening shows the weight in kilograms again (70), with feet and inches split back into
        // their two fields.
        val again = start(PersonalDetailsActivity::class.java, Intent().putExtra(FragmentMyProfile.TAG, true))
        assertTrue(again.findViewById<CompoundButton>(R.id.kgs).isChecked)
        assertEquals("70", textOf(again, R.id.weight))
        assertTrue(again.findViewById<CompoundButton>(R.id.fts).isChecked)
        assertEquals(listOf("5", "7"), listOf(textOf(again, R.id.height), textOf(again, R.id.inches)))
    }

    // ---- jobs 9 and 10: six tags, seven pictures ----

    @Test
    fun sixTagsGoOnToWhatDescribesMe() {
        val uid = signUp("fay@example.com")
        val screen = start(TagsActivity::class.java)
        // cells lays out the grid so all its buttons exist. The first six tag buttons are then
        // clicked.
        val tags = cells(screen, R.id.grid_characters).take(6).map { it.findViewById<Button>(R.id.btnCharacter) }
        tags.forEach { it.performClick() }
        click(screen, R.id.register_characters)
        assertEquals(WhatDescribesMeActivity::class.java.name, nextName(screen))
        // The stored tags are the texts of the clicked buttons, in grid order.
        assertEquals(tags.map { it.text.toString() }, stored(uid, DatabaseKeys.personalityDescriptions))
    }

    @Test
    fun exactlySixTagsEnableTheButton() {
        val uid = signUp("gil@example.com")
        val screen = start(TagsActivity::class.java)
        val tags = cells(screen, R.id.grid_characters).map { it.findViewById<Button>(R.id.btnCharacter) }
        // A tag counts as chosen when its button is selected.
        assertExactCount(screen, 6, tags, uid, DatabaseKeys.personalityDescriptions) { it.isSelected }

        // Six stored tags enable the button at once; from My Profile, saving returns there
        val again = start(TagsActivity::class.java, Intent().putExtra(FragmentMyProfile.TAG, true))
        assertTrue(again.findViewById<View>(R.id.register_characters).isEnabled)
        click(again, R.id.register_characters)
        assertTrue(again.isFinishing)
        assertNull(nextStarted(again))
    }

    @Test
    fun sevenPicturesGoOnToQuestions() {
        val uid = signUp("hal@example.com")
        val screen = start(WhatDescribesMeActivity::class.java)
        // The first seven pictures of the grid are chosen. The expected names follow the grid's
        // order, so changing the order of the pictures changes this list.
        cells(screen, R.id.grid_activities).take(7).forEach { it.performClick() }
        click(screen, R.id.register_characters)
        assertEquals(QuestionsActivity::class.java.name, nextName(screen))
        assertEquals(listOf("apple", "instagram", "dog", "dumbbell", "multimedia", "football", "americanFootball"),
                stored(uid, DatabaseKeys.representsImageDescriptions))
    }

    @Test
    fun exactlySevenPicturesEnableTheButton() {
        val uid = signUp("ivy@example.com")
        val screen = start(WhatDescribesMeActivity::class.java)
        // A picture counts as chosen when its image is drawn at full alpha.
        assertExactCount(screen, 7, cells(screen, R.id.grid_activities), uid, DatabaseKeys.representsImageDescriptions) {
            it.findViewById<View>(R.id.img_activity).alpha == 1f
        }
    }

    // ---- jobs 11, 12 and 16 ----

    @Test
    fun fiveAnswersGoOnToNotificationSettings() {
        val uid = signUp("jo@example.com")
        val screen = start(QuestionsActivity::class.java)
        val answers = listOf(R.id.proud_about, R.id.five_things_could_not_live_without, R.id.spend_most_time,
                R.id.top_five_qualities, R.id.in_free_time)
        // Each answer contains its view id, so a value stored under the wrong key would not match.
        answers.forEach { type(screen, it, "answer $it") }
        // Each answer in turn is set to a single space, and confirming must start nothing; the
        // answer is restored before the next one.
        for (blank in answers) {
            type(screen, blank, " ")
            click(screen, R.id.verify_btn)
            assertNull(nextStarted(screen))
            type(screen, blank, "answer $blank")
        }
        assertNull(stored(uid, DatabaseKeys.proudOf))
        click(screen, R.id.verify_btn)
        assertEquals(NotificationSettingsActivity::class.java.name, nextName(screen))
        assertEquals(answers.map { "answer $it" }, listOf(DatabaseKeys.proudOf, DatabaseKeys.cantLiveWithout,
                DatabaseKeys.spendMyTime, DatabaseKeys.topQualities, DatabaseKeys.inMyFreeTime)
                .map { stored(uid, it) })
    }

    @Test
    fun notificationChoicesAreSavedThenProfilePicture() {
        val uid = signUp("kai@example.com")
        val screen = start(NotificationSettingsActivity::class.java)
        // The click turns the thumbs-up switch off, while the other two stay on.
        screen.findViewById<View>(R.id.switch_thumbs_up_notifications).performClick()
        click(screen, R.id.notifications_verify_btn)
        assertEquals(ProfilePictureActivity::class.java.name, nextName(screen))
        assertEquals(listOf(true, false, true), listOf(DatabaseKeys.pushMessageNotificationSwitchValue,
                DatabaseKeys.pushThumbsUpNotificationSwitchValue, DatabaseKeys.pushProfileViewNotificationSwitchValue)
                .map { stored(uid, it) })

        // Settings row 1 shows the stored choice and only closes
        val settings = start(MainSettingsActivity::class.java, Intent().putExtra(FragmentSettings.SETTINGS_POSITION, 1))
        // Settings row 1 reads the stored value back, so the switch shows off.
        assertFalse(settings.findViewById<SwitchCompat>(R.id.switch_thumbs_up_notifications).isChecked)
        click(settings, R.id.notifications_verify_btn)
        assertTrue(settings.isFinishing)
        assertNull(nextStarted(settings))
    }

    @Test
    fun aboutYourselfIsSavedThenVerifyEmail() {
        val uid = signUp("lu@example.com", mapOf(DatabaseKeys.aboutMe to "Old text"))
        val screen = start(AboutYourselfActivity::class.java)
        assertEquals("Old text", textOf(screen, R.id.about_yourself))
        type(screen, R.id.about_yourself, "I bake bread.")
        click(screen, R.id.about_yourself_verify_btn)
        assertEquals(VerifyEmailActivity::class.java.name, nextName(screen))
        assertEquals("I bake bread.", stored(uid, DatabaseKeys.aboutMe))
    }

    @Test
    fun aboutYourselfWithoutAStoredProfileStaysOnVerify() {
        // The account is created without signUp, so no profile exists under its uid. idle lets the
        // sign-in work finish before the screen starts.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bare-about@example.com", "secret1")
        idle()
        val screen = start(AboutYourselfActivity::class.java)
        type(screen, R.id.about_yourself, "I bake bread.")
        click(screen, R.id.about_yourself_verify_btn)
        // With no profile, confirming neither starts the next screen nor finishes this one.
        assertNull(nextName(screen))
        assertFalse(screen.isFinishing)
    }

    // ---- helpers ----

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        // setup runs the activity through create, start and resume. A null intent leaves
        // Robolectric's default intent in place.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Gives null when the key is absent, which the tests use to mean "not saved".
     */
    private fun stored(uid: String, key: String) = FirebaseDatabase.readNow<Any?>("userProfiles/$uid/$key")

    private fun stored(uid: String) = FirebaseDatabase.readNow<Map<String, Any?>>("userProfiles/$uid")

    /**
     * Null when nothing was started or the started intent names no component.
     */
    private fun nextName(activity: Activity) = nextStarted(activity)?.component?.className

    private fun textOf(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Sets the text directly, with no key events and no idle.
     */
    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun touch(view: View, action: Int) {
        // A single event at (0, 0) with the given action. The date and location fields open on
        // ACTION_UP; the popups and the language field open on ACTION_DOWN.
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, 0f, 0))
        idle()
    }

    private fun choose(activity: Activity, id: Int, title: String) {
        touch(activity.findViewById(id), MotionEvent.ACTION_DOWN)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Finds the menu entry by title, and fails with NoSuchElementException if no entry
        // matches.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        // Calls the menu's click listener directly instead of tapping the menu.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        assertEquals(title, textOf(activity, id))
    }

    /**
     * With open false, the picker already held by the fragment manager is used, for example one
     * restored after recreation.
     */
    private fun pickBirthDate(activity: AppCompatActivity, year: Int, month: Int, day: Int, open: Boolean = true) {
        if (open) touch(activity.findViewById(R.id.birthDateEditText), MotionEvent.ACTION_UP)
        val picker = (activity.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DialogFragment).dialog as DatePickerDialog
        picker.datePicker.updateDate(year, month, day)
        // Pressing the positive button hands the picked date to the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun pickCity(activity: Activity, city: String) {
        touch(activity.findViewById(R.id.locationEditText), MotionEvent.ACTION_UP)
        val request = nextStarted(activity)!!
        val places = start(PlaceAutocompleteActivity::class.java, request)
        // The autocomplete screen is expected to hold a LinearLayout with a text field first and a
        // button second.
        val form = places.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (form.getChildAt(0) as EditText).setText(city)
        form.getChildAt(1).performClick()
        shadowOf(activity).receiveResult(request, shadowOf(places).resultCode, shadowOf(places).resultIntent)
    }

    /** The grid's cells, laid out on a large screen so that all of them exist. */
    private fun cells(activity: Activity, gridId: Int): List<View> {
        val grid = activity.findViewById<ViewGroup>(gridId)
        // An exact 1080 × 4000 size is large enough that every cell of the grid is created as a
        // child.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 4000)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    /**
     * Checks that the button is enabled only with exactly count cells chosen, and that cells must
     * include at least count + 1 entries. For count 6: cells 0 to 4 leave the button disabled and
     * confirming saves nothing, cell 5 enables it, and cell 6 is refused. Unchoosing cell 0 then
     * lets cell 6 in, and confirming saves six values.
     */
    private fun <V : View> assertExactCount(activity: Activity, count: Int, cells: List<V>, uid: String, key: String, selected: (V) -> Boolean) {
        val button = activity.findViewById<View>(R.id.register_characters)
        val counter = activity.findViewById<TextView>(R.id.character_count)
        // Tag cells are clicked through their btnCharacter button; picture cells have none and are
        // clicked themselves.
        fun clickCell(cell: V) = (cell.findViewById<View>(R.id.btnCharacter) ?: cell).performClick()
        cells.take(count - 1).forEach { clickCell(it) }
        assertFalse(button.isEnabled)
        click(activity, R.id.register_characters)
        assertNull("${count - 1} saved", stored(uid, key))
        assertNull(nextStarted(activity))

        clickCell(cells[count - 1])
        assertTrue(button.isEnabled)
        clickCell(cells[count])
        assertFalse("a pick over $count is refused", selected(cells[count]))
        // The counter text uses the string for six or for seven, formatted with count.
        assertEquals(String.format(activity.getString(if (count == 6) R.string.cont_of_selected_items_6 else R.string.cont_of_selected_items_7), count),
                counter.text.toString())
        clickCell(cells[0])
        assertFalse(button.isEnabled)
        clickCell(cells[count])
        assertTrue(button.isEnabled)
        click(activity, R.id.register_characters)
        assertTrue(nextStarted(activity) != null && (stored(uid, key) as List<*>).size == count)
    }
}
