/*
 * Robolectric tests for the My Profile and Settings tabs of HomeScreenActivity and the screens
 * they open. Each test signs up an account with the profile map below and opens the home screen on
 * a tab. The helpers then click rows of that tab's RecyclerView and check the started intent, or
 * build that intent into its activity and check what it shows. settingsRow chains home, the
 * settings tab and a row click into a MainSettingsActivity. menuClick and confirm answer the popup
 * menus and alert dialogs the screens raise. Results are checked on stored data read back by path,
 * on the signed-in user and on which activity is finishing.
 */
package com.priralia.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.priralia.AppTest
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.ui.dialogs.ProfileImageDialog
import com.priralia.ui.dialogs.SingleAlertDialog
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.ui.homescreen.settings.FragmentAcknowlegments
import com.priralia.ui.homescreen.settings.FragmentHelpAndSupport
import com.priralia.ui.homescreen.settings.FragmentPrivacyPolicy
import com.priralia.ui.homescreen.settings.FragmentPushNotification
import com.priralia.ui.homescreen.settings.FragmentSubscription
import com.priralia.ui.homescreen.settings.FragmentTermsOfServices
import com.priralia.ui.homescreen.settings.MainSettingsActivity
import com.priralia.ui.login.MainActivity
import com.priralia.ui.signup.GeneralDetailsActivity
import com.priralia.ui.signup.PersonalDetailsActivity
import com.priralia.ui.signup.ProfilePictureActivity
import com.priralia.ui.signup.QuestionsActivity
import com.priralia.ui.signup.TagsActivity
import com.priralia.ui.signup.WhatDescribesMeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class MyProfileAndSettingsTest : AppTest() {

    /**
     * Values stored at sign-up; the picture URL is compared only as text, so the file it names
     * does not have to exist.
     */
    private val profile = mapOf(
            DatabaseKeys.firstName to "Ann", DatabaseKeys.lastName to "Lee", DatabaseKeys.nickName to "Annie",
            DatabaseKeys.mobileNumber to "0123", DatabaseKeys.dateOfBirth to "1990-05-03T00:00Z",
            DatabaseKeys.gender to "Female", DatabaseKeys.location to "Haifa",
            DatabaseKeys.profilePictureImageUrl to "file:///nowhere/ann.jpg")

    /**
     * idle() after setup lets the profile load, and idle() after the tab click lets the tab's
     * fragment settle.
     */
    private fun home(tab: Int): ActivityController<HomeScreenActivity> {
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup()
        idle()
        home.get().findViewById<Button>(tab).performClick()
        idle()
        return home
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out; a 1000 by 3000
     * frame is tall enough for the rows used here. A row outside it would give null and fail at
     * !!.
     */
    private fun clickRow(activity: Activity, list: Int, position: Int): Intent {
        val recycler = activity.findViewById<RecyclerView>(list)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 3000)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
        // Returns the intent the row click started, and fails if there was none.
        return nextStarted(activity)!!
    }

    /**
     * Opens the settings tab, clicks the row and builds MainSettingsActivity from the very intent
     * the row started, so its extras reach the screen.
     */
    private fun settingsRow(row: Int): MainSettingsActivity {
        val home = home(R.id.tab_settings).get()
        val intent = clickRow(home, R.id.settings_list, row)
        assertEquals(MainSettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(MainSettingsActivity::class.java, intent).setup().get()
        idle()
        return settings
    }

    private fun shown(activity: MainSettingsActivity): Fragment? =
            activity.supportFragmentManager.findFragmentById(R.id.settings_container)

    private fun menuClick(title: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == title }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /**
     * The toolbar's navigation arrow is its ImageButton child; first throws if the toolbar has
     * none.
     */
    private fun backArrow(activity: Activity): View {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
    }

    /**
     * which is a DialogInterface button constant, such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private fun confirm(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun myProfileShowsTheUserAndEditsASection() {
        val uid = signUp("edit@example.com", profile)
        val home = home(R.id.tab_my_profile)
        val activity = home.get()
        assertEquals("Ann Lee", activity.findViewById<TextView>(R.id.tv_profile_user_name).text.toString())
        assertEquals("Haifa", activity.findViewById<TextView>(R.id.tv_user_location).text.toString())

        // Row 0 opens GeneralDetailsActivity, flagged with FragmentMyProfile.TAG as an edit.
        val edit = clickRow(activity, R.id.recyclerview_profile_list, 0)
        assertEquals(GeneralDetailsActivity::class.java.name, edit.component!!.className)
        assertTrue(edit.getBooleanExtra(FragmentMyProfile.TAG, false))
        // Home is paused and stopped as if the edit screen covered it; restarting it later makes
        // it show the edited name.
        home.pause().stop()
        val general = Robolectric.buildActivity(GeneralDetailsActivity::class.java, edit).setup().get()
        idle()
        general.findViewById<EditText>(R.id.firstNameEditText).setText("Anna")
        general.findViewById<Button>(R.id.register_verify_btn).performClick()
        idle()
        assertTrue(general.isFinishing)
        // The edit is stored: the profile now holds the new first name.
        assertEquals("Anna", (FirebaseDatabase.readNow("${DatabaseKeys.userProfiles}/$uid") as Map<*, *>)[DatabaseKeys.firstName])
        home.restart().start().resume()
        idle()
        // The same home instance shows the new full name after it resumes.
        assertEquals("Anna Lee", activity.findViewById<TextView>(R.id.tv_profile_user_name).text.toString())
    }

    @Test
    fun myProfilePictureCanBeViewedBeforeTheProfileHasLoaded() {
        signUp("early@example.com", profile)
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        home.findViewById<Button>(R.id.tab_my_profile).performClick()
        // Commits the tab's fragment at once, without idle(), so the profile has not loaded yet
        // when the menu is used.
        home.supportFragmentManager.executePendingTransactions()
        home.findViewById<View>(R.id.img_edit_profile_photo).performClick()
        menuClick("View Profile Picture")
        // The dialog still opens before the profile loads; its avatar link is simply empty.
        assertEquals("", (ShadowDialog.getLatestDialog() as ProfileImageDialog).linkToAvatar)
    }

    @Test
    fun myProfilePictureMenuAndEachRowOpenTheirScreensInEditMode() {
        signUp("menu@example.com", profile)
        val home = home(R.id.tab_my_profile).get()
        home.findViewById<View>(R.id.img_edit_profile_photo).performClick()
        menuClick("View Profile Picture")
        val dialog = ShadowDialog.getLatestDialog() as ProfileImageDialog
        assertTrue(dialog.isShowing)
        // Once loaded, the dialog shows the stored picture URL.
        assertEquals("file:///nowhere/ann.jpg", dialog.linkToAvatar)
        dialog.dismiss()

        home.findViewById<View>(R.id.img_edit_profile_photo).performClick()
        menuClick("Edit Profile Picture")
        val picture = nextStarted(home)!!
        assertEquals(ProfilePictureActivity::class.java.name, picture.component!!.className)
        // Editing the picture opens ProfilePictureActivity flagged as an edit.
        assertTrue(picture.getBooleanExtra(FragmentMyProfile.TAG, false))

        // Rows 0 to 4 map in this order to the five detail screens, and each one is flagged as an
        // edit.
        listOf(GeneralDetailsActivity::class.java, PersonalDetailsActivity::class.java, TagsActivity::class.java,
                WhatDescribesMeActivity::class.java, QuestionsActivity::class.java).forEachIndexed { row, screen ->
            val intent = clickRow(home, R.id.recyclerview_profile_list, row)
            assertEquals(screen.name, intent.component!!.className)
            assertTrue(intent.getBooleanExtra(FragmentMyProfile.TAG, false))
        }
    }

    @Test
    fun eachSettingsRowOpensItsScreenAndTitleAndTheArrowPopsOrCloses() {
        signUp("rows@example.com", profile)
        // Index in this list equals the settings row, paired with its toolbar title and the
        // fragment shown.
        val expected = listOf(
                "Subscription" to FragmentSubscription::class.java,
                "Notifications" to FragmentPushNotification::class.java,
                "Help and support" to FragmentHelpAndSupport::class.java,
                "Privacy policy" to FragmentPrivacyPolicy::class.java,
                "Terms of service" to FragmentTermsOfServices::class.java,
                "Acknowledgements" to FragmentAcknowlegments::class.java)
        expected.forEachIndexed { row, (title, screen) ->
            val settings = settingsRow(row)
            assertEquals(title, settings.findViewById<TextView>(R.id.toolbar_title).text.toString())
            assertEquals(screen, shown(settings)!!.javaClass)
        }

        // Row 3 shows the privacy policy; the acknowledgements are pushed on top of it with a
        // back-stack entry.
        val settings = settingsRow(3)
        settings.supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, FragmentAcknowlegments.newInstance()).addToBackStack(null).commit()
        idle()
        // The first arrow pops the back stack and returns to the privacy policy without finishing.
        backArrow(settings).performClick()
        idle()
        assertFalse(settings.isFinishing)
        assertEquals(FragmentPrivacyPolicy::class.java, shown(settings)!!.javaClass)
        // With the back stack empty, the arrow finishes the screen.
        backArrow(settings).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun logOutSignsOutAndReturnsToTheSignInScreen() {
        signUp("logout@example.com", profile)
        val home = home(R.id.tab_settings).get()
        home.findViewById<View>(R.id.logout).performClick()
        // Cancel keeps the user signed in and home open.
        confirm(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(FirebaseAuth.getInstance().currentUser != null)
        assertFalse(home.isFinishing)

        home.findViewById<View>(R.id.logout).performClick()
        // Confirming signs out, opens MainActivity and finishes home.
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(MainActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun deleteAccountRemovesTheProfileAndTheAccount() {
        val uid = signUp("delete@example.com", profile)
        val home = home(R.id.tab_settings).get()
        home.findViewById<View>(R.id.delete_account).performClick()
        // Cancel leaves the stored profile in place.
        confirm(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(FirebaseDatabase.readNow<Any>("${DatabaseKeys.userProfiles}/$uid") is Map<*, *>)

        home.findViewById<View>(R.id.delete_account).performClick()
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertNull(FirebaseDatabase.readNow("${DatabaseKeys.userProfiles}/$uid"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing in again with the same email leaves no current user, which shows the account
        // itself is gone, not only the profile.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("delete@example.com", "secret1")
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(MainActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun helpAndSupportWritesATicketAndConfirms() {
        val uid = signUp("help@example.com", profile)
        val settings = settingsRow(2)
        settings.findViewById<EditText>(R.id.edt_subject).setText("Photos")
        settings.findViewById<EditText>(R.id.edt_message).setText("My photo does not upload")
        // The ticket's time is UTC, whatever the device's zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        val sent = try {
            settings.findViewById<Button>(R.id.send_btn).performClick()
            // The send time is taken right after the click to compare with the ticket's time.
            System.currentTimeMillis()
        } finally {
            TimeZone.setDefault(zone)
        }
        idle()
        // Tickets are stored in a map under help_and_support; single fails unless exactly one was
        // written.
        val tickets = FirebaseDatabase.readNow(DatabaseKeys.help_and_support) as Map<*, *>
        val ticket = tickets.values.single() as Map<*, *>
        assertEquals("Photos", ticket[DatabaseKeys.subject])
        assertEquals("My photo does not upload", ticket[DatabaseKeys.help])
        assertEquals(uid, ticket[DatabaseKeys.uid])
        assertEquals("help@example.com", ticket[DatabaseKeys.email])
        assertEquals(false, ticket[DatabaseKeys.isClosed])
        // Parsed as UTC, the ticket time must fall within 2 minutes of the send; a time written in
        // the +05:00 zone would be 5 hours off.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        assertTrue(Math.abs(utc.parse(ticket[DatabaseKeys.dateTime] as String).time - sent) < 120_000)
        val dialog = ShadowDialog.getLatestDialog() as SingleAlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Message sent", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        // Sending clears the subject field.
        assertEquals("", settings.findViewById<EditText>(R.id.edt_subject).text.toString())
        dialog.findViewById<Button>(R.id.ok_btn).performClick()
        assertFalse(dialog.isShowing)

        settings.findViewById<EditText>(R.id.edt_subject).setText("Photos")
        settings.findViewById<EditText>(R.id.edt_message).setText("Again")
        settings.findViewById<Button>(R.id.send_btn).performClick()
        idle()
        // A second ticket is added beside the first, and each one gets its own reference ID.
        val both = (FirebaseDatabase.readNow(DatabaseKeys.help_and_support) as Map<*, *>).values.map { it as Map<*, *> }
        assertEquals(setOf("My photo does not upload", "Again"), both.map { it[DatabaseKeys.help] }.toSet())
        assertEquals(2, both.map { it[DatabaseKeys.ticketReferenceID] }.toSet().size)
    }

    @Test
    fun acknowledgementsShowTheBundledPage() {
        signUp("thanks@example.com", profile)
        val settings = settingsRow(5)
        val web = settings.findViewById<WebView>(R.id.webView)
        // The WebView loads the page bundled in the app's assets.
        assertEquals("file:///android_asset/acknowlegments.html", shadowOf(web).lastLoadedUrl)
        // The bundled page's text mentions Glide.
        assertTrue(settings.assets.open("acknowlegments.html").reader().readText().contains("Glide"))
    }
}
