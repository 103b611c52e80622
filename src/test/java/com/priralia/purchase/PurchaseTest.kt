/*
 * Robolectric tests for the sign-up picture screen, email verification, the subscription offer,
 * purchase recording and the subscription row in settings. Most tests sign up an account through
 * signUp, start a screen with Robolectric and drive it by clicks and simulated activity results.
 * They call idle() so pending work can finish, then check the profile map read back from
 * DatabaseKeys.userProfiles and the intents the screen started. startPictures prepares permissions
 * and a gallery resolver before it launches ProfilePictureActivity, and pickFromGallery and
 * takeSelfie then fill that activity's picture holders. awaitStarted is used wherever the next
 * screen is started from a timer thread rather than the main looper.
 */
package com.priralia.purchase

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.priralia.AppTest
import com.priralia.R
import com.priralia.billing.UpdateListener
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.ui.homescreen.settings.FragmentActiveSubscription
import com.priralia.ui.homescreen.settings.FragmentSettings
import com.priralia.ui.homescreen.settings.FragmentSubscription
import com.priralia.ui.homescreen.settings.MainSettingsActivity
import com.priralia.ui.login.TermOfServiceActivity
import com.priralia.ui.signup.PrivacyPolicyActivity
import com.priralia.ui.signup.ProfilePictureActivity
import com.priralia.ui.signup.PurchaseSubscriptionActivity
import com.priralia.ui.signup.VerifyEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

class PurchaseTest : AppTest() {

    /**
     * A getter, not a stored value, so each access asks RuntimeEnvironment for the application of
     * the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the stored profile of uid, or an empty map when nothing is stored, so a missing key
     * reads as null and fails an assertNull cleanly instead of throwing.
     */
    private fun profile(uid: String): Map<String, Any?> =
            FirebaseDatabase.readNow<Map<String, Any?>>("${DatabaseKeys.userProfiles}/$uid") ?: emptyMap()

    /** Waits, bounded, for a screen that a Timer thread starts. */
    private fun awaitStarted(activity: Activity): Intent? {
        // 300 rounds of a 50 ms sleep bound the wait to about 15 seconds plus idling; idle() on
        // each round runs what the timer thread has posted to the main looper.
        repeat(300) {
            idle()
            nextStarted(activity)?.let { return it }
            Thread.sleep(50)
        }
        // Null means nothing started within the bound; callers dereference with !! and fail there.
        return null
    }

    /**
     * Writes the 64 bytes 0 to 63 into the cache folder, so an uploaded copy can later be
     * recognised by its length of 64.
     */
    private fun picture(name: String): Uri {
        val file = File(app.cacheDir, name)
        file.writeBytes(ByteArray(64) { it.toByte() })
        return Uri.fromFile(file)
    }

    private fun startPictures(myProfile: Boolean = false): ProfilePictureActivity {
        // Grants camera and storage up front, so the activity finds both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers a resolvable activity for the image ACTION_PICK intent, so the package manager
        // has a gallery to answer it.
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
        shadowOf(app.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" }
        })
        // The boolean extra under FragmentMyProfile.TAG selects the My Profile mode, in which the
        // tests expect the screen to finish rather than open the next screen.
        val intent = Intent(app, ProfilePictureActivity::class.java).putExtra(FragmentMyProfile.TAG, myProfile)
        val activity = Robolectric.buildActivity(ProfilePictureActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** Taps a holder's add button, chooses Gallery and returns the given picture. */
    private fun pickFromGallery(activity: ProfilePictureActivity, holder: Int, picture: Uri) {
        // Each holder is a frame that contains its own add_profile button; the holder id decides
        // which picture slot is filled.
        activity.findViewById<View>(holder).findViewById<View>(R.id.add_profile).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // first throws if the popup has no item titled Gallery, which fails the test at the menu
        // rather than later.
        val gallery = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Gallery" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(gallery)
        // The intent is queued both for startActivityForResult and for plain starts; nextStarted
        // drains the second queue, so later nextStarted checks in a test see only screens started
        // after the picker.
        val pick = shadowOf(activity).nextStartedActivityForResult
        nextStarted(activity)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Delivers RESULT_OK with the picture URI as data, which is the path a real gallery reply
        // takes into onActivityResult.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
    }

    /** Taps the selfie's add button, which opens the camera at once; the camera writes the file. */
    private fun takeSelfie(activity: ProfilePictureActivity, write: Boolean = true) {
        // FileProvider keeps its roots in a static cache; each test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The selfie button has no popup: a single click starts the capture intent directly.
        activity.findViewById<View>(R.id.add_profile_verification).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        nextStarted(activity)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera is told where to write through EXTRA_OUTPUT, so the test must create that
        // file itself.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.example.android.fileprovider", output.authority)
        // The URI's last path segment is resolved as a file name inside the external Pictures
        // folder, where the screen expects the capture to land.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!)
        // write = false deletes the file, so the selfie upload later finds nothing and fails; the
        // counter and retry tests depend on this.
        if (write) file.writeBytes(ByteArray(32)) else file.delete()
        // Data is null because a capture written to EXTRA_OUTPUT returns no data URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun picturesAreUploadedIntoTheirOwnFieldsThenVerifyEmailOpens() {
        val uid = signUp("pics@example.com", mapOf(DatabaseKeys.firstName to "Ann", DatabaseKeys.lastName to "Lee"))
        val activity = startPictures()
        val register = activity.findViewById<Button>(R.id.register_profile_picture)
        pickFromGallery(activity, R.id.frame_image_profile, picture("face.jpg"))
        pickFromGallery(activity, R.id.gallery_2, picture("beach.jpg"))
        // The profile picture plus a gallery picture are not enough; Register activates only once
        // the selfie is also set.
        assertFalse(register.isActivated)
        takeSelfie(activity)
        assertTrue(register.isActivated)

        // The click deactivates Register before idle() lets the uploads run.
        register.performClick()
        assertFalse(register.isActivated)
        idle()

        val saved = profile(uid)
        // The stored face URL points at a local file whose length of 64 matches what picture
        // wrote, and the selfie's 32 matches takeSelfie.
        val face = saved[DatabaseKeys.profilePictureImageUrl] as String
        assertTrue(face.startsWith("file:"))
        assertEquals(64L, File(Uri.parse(face).path!!).length())
        assertEquals(32L, File(Uri.parse(saved[DatabaseKeys.selfieImageUrl] as String).path!!).length())
        // Only gallery_2 was filled, so only the second gallery field is written and the first
        // stays null.
        assertNotNull(saved[DatabaseKeys.photoGalleryImageTwoUrl])
        assertNull(saved[DatabaseKeys.photoGalleryImageOneUrl])
        assertEquals(true, saved[DatabaseKeys.onboardComplete])
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Exactly one VerifyEmailActivity start is expected; the second nextStarted must find
        // nothing.
        assertEquals(VerifyEmailActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertNull(nextStarted(activity))
        // Back from the next screen, Register works again.
        assertTrue(register.isActivated)
    }

    @Test
    fun uploadCounterMovesOnOnlyAfterTheLastUpload() {
        // Of two uploads, one fails: the other writes its URL, but the counter never reaches zero,
        // so there is no onboarding and no next screen.
        val uid = signUp("count@example.com")
        // var, because the second half of the test starts a new picture screen in My Profile mode.
        var activity = startPictures()
        pickFromGallery(activity, R.id.frame_image_profile, picture("one.jpg"))
        // The deleted selfie makes one of the two uploads fail.
        takeSelfie(activity, write = false)
        activity.findViewById<Button>(R.id.register_profile_picture).performClick()
        idle()
        assertNotNull(profile(uid)[DatabaseKeys.profilePictureImageUrl])
        assertNull(profile(uid)[DatabaseKeys.selfieImageUrl])
        assertNull(profile(uid)[DatabaseKeys.onboardComplete])
        assertNull(nextStarted(activity))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // From My Profile, the last upload returns there instead of opening the next screen.
        profileOf(uid).setValue(mapOf(DatabaseKeys.id to uid, DatabaseKeys.profilePictureImageUrl to "file:/face.jpg",
                DatabaseKeys.selfieImageUrl to "file:/selfie.jpg"))
        // Lets the rewritten profile settle before the picture screen reads it.
        idle()
        activity = startPictures(myProfile = true)
        // Only gallery_4 is uploaded; the profile and selfie URLs are already stored, so this
        // single upload is the last one.
        pickFromGallery(activity, R.id.gallery_4, picture("three.jpg"))
        activity.findViewById<Button>(R.id.register_profile_picture).performClick()
        idle()
        // Each account's files are kept apart.
        assertTrue((profile(uid)[DatabaseKeys.photoGalleryImageFourUrl] as String).contains("/$uid/"))
        // In My Profile mode the finished upload closes the screen instead of starting another.
        assertTrue(activity.isFinishing)
        assertNull(nextStarted(activity))
    }

    @Test
    fun afterAFailedUploadRegisterTriesAgainWithItsProgress() {
        val uid = signUp("retry@example.com")
        val activity = startPictures()
        val register = activity.findViewById<Button>(R.id.register_profile_picture)
        pickFromGallery(activity, R.id.frame_image_profile, picture("face.jpg"))
        takeSelfie(activity, write = false)
        register.performClick()
        idle()
        // After the failed attempt Register is active again, so the user can retry.
        assertTrue(register.isActivated)
        takeSelfie(activity)
        register.performClick()
        // The second attempt shows the progress dialog at once, and onboarding completes after
        // idle().
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle()
        assertEquals(true, profile(uid)[DatabaseKeys.onboardComplete])
    }

    @Test
    fun registerWithOnlyStoredPicturesOpensVerifyEmailOnce() {
        // Both required pictures are already stored, so Register needs no picks and no uploads.
        signUp("stored@example.com", mapOf(DatabaseKeys.profilePictureImageUrl to "file:/face.jpg",
                DatabaseKeys.selfieImageUrl to "file:/selfie.jpg"))
        val activity = startPictures()
        activity.findViewById<Button>(R.id.register_profile_picture).performClick()
        // No idle() is needed: the next screen starts within the click itself, and only once.
        assertEquals(VerifyEmailActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertNull(nextStarted(activity))
    }

    @Test
    fun aClosedPictureIsNeitherUploadedNorKept() {
        val uid = signUp("close@example.com", mapOf(DatabaseKeys.profilePictureImageUrl to "file:/face.jpg",
                DatabaseKeys.selfieImageUrl to "file:/selfie.jpg", DatabaseKeys.photoGalleryImageOneUrl to "file:/one.jpg"))
        val activity = startPictures(myProfile = true)
        pickFromGallery(activity, R.id.gallery_2, picture("two.jpg"))
        // Child 2 of each gallery holder is tapped as its close control; gallery_1 held a stored
        // picture and gallery_2 a freshly picked one.
        listOf(R.id.gallery_1, R.id.gallery_2).forEach { activity.findViewById<ViewGroup>(it).getChildAt(2).performClick() }
        activity.findViewById<Button>(R.id.register_profile_picture).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // After Register both fields are null: the stored picture is removed and the picked one is
        // never uploaded.
        assertEquals(listOf(null, null), listOf(DatabaseKeys.photoGalleryImageOneUrl, DatabaseKeys.photoGalleryImageTwoUrl).map { profile(uid)[it] })
    }

    @Test
    fun withNoProfileLoadedThePicturesScreenIsRecreatedAndRegisterWaits() {
        // Called only for its permission and gallery setup; the activity it starts is not used.
        startPictures() // nobody is signed in, so no profile is read
        val controller = Robolectric.buildActivity(ProfilePictureActivity::class.java).setup()
        pickFromGallery(controller.get(), R.id.frame_image_profile, picture("face.jpg"))
        takeSelfie(controller.get())
        // The picks survive recreation: the recreated screen still has Register active.
        val activity = controller.recreate().get()
        val register = activity.findViewById<Button>(R.id.register_profile_picture)
        assertTrue(register.isActivated)
        register.performClick()
        idle()
        // With no profile loaded, Register starts nothing.
        assertNull(nextStarted(activity))
    }

    @Test
    fun verifyEmailSendsTheMailResendsAndMovesOnOnceVerified() {
        val uid = signUp("verify@example.com")
        // Starting the screen sends the verification mail itself and shows a dialog while it
        // waits.
        val activity = Robolectric.buildActivity(VerifyEmailActivity::class.java).setup().get()
        idle()
        assertEquals("verify@example.com", activity.findViewById<TextView>(R.id.user_email).text.toString())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("verify"), FirebaseAuth.getSentMails().map { it.kind })

        // Each resend adds one more mail, bringing the count to 2, and shows the toast.
        activity.findViewById<Button>(R.id.resend_button).performClick()
        assertEquals("Verification letter was sent", ShadowToast.getTextOfLatestToast())
        assertEquals(2, FirebaseAuth.getSentMails().size)

        // Opening the link from the latest mail marks the address verified; the screen notices
        // this on a timer, hence awaitStarted.
        assertTrue(FirebaseAuth.openLink(FirebaseAuth.getSentMails().last().link))
        val next = awaitStarted(activity)
        assertEquals(PurchaseSubscriptionActivity::class.java.name, next!!.component!!.className)
        idle()
        // Verification is also written to the profile under isEmailVerified.
        assertEquals(true, profile(uid)[DatabaseKeys.isEmailVerified])
    }

    @Test
    fun verifyEmailLeftBeforeVerificationStopsPolling() {
        signUp("gone@example.com")
        val controller = Robolectric.buildActivity(VerifyEmailActivity::class.java).setup()
        // The screen is destroyed before the link is opened, so any polling it ran must have
        // stopped.
        controller.pause().stop().destroy()
        assertTrue(FirebaseAuth.openLink(FirebaseAuth.getSentMails().last().link))
        // Sleeps past a polling tick, then idles, so a start from a still-running timer would be
        // caught.
        Thread.sleep(3500)
        idle()
        assertNull(nextStarted(controller.get()))
    }

    private fun startOffer(): FragmentActivity {
        val activity = Robolectric.buildActivity(PurchaseSubscriptionActivity::class.java).setup().get()
        idle()
        return activity
    }

    @Test
    fun subscriptionOfferLinksAndContinueFree() {
        val uid = signUp("offer@example.com")
        val activity = startOffer()
        // In the sign-up offer the congratulations banner is shown; the settings version hides it.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_congratulations).visibility)
        assertEquals("4.99 CA$", activity.findViewById<TextView>(R.id.price_month).text.toString())

        activity.findViewById<View>(R.id.terms_and_conditions).performClick()
        val terms = nextStarted(activity)!!
        assertEquals(TermOfServiceActivity::class.java.name, terms.component!!.className)
        // The extra named after PurchaseSubscriptionActivity tells the terms screen where it was
        // opened from.
        assertTrue(terms.hasExtra("PurchaseSubscriptionActivity"))
        activity.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals(PrivacyPolicyActivity::class.java.name, nextStarted(activity)!!.component!!.className)

        // Continuing free writes hasSubscription as false, opens the home screen and finishes the
        // offer.
        activity.findViewById<View>(R.id.continue_free_btn).performClick()
        idle()
        assertEquals(HomeScreenActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals(false, profile(uid)[DatabaseKeys.hasSubscription])
    }

    @Test
    fun unpaidPurchaseChangesNothingAndARecordedOneIsSeenByThePoll() {
        val uid = signUp("buy@example.com")
        val activity = startOffer()
        val purchase = activity.findViewById<Button>(R.id.purchase_subscription_btn)
        // The button starts with the unselected background, and a click with no plan chosen shows
        // no toast.
        assertEquals(R.drawable.purchase_subscription_btn, shadowOf(purchase.background).createdFromResId)
        purchase.performClick()
        assertNull(ShadowToast.getTextOfLatestToast())

        // Choosing a plan switches the button to its selected background, so a click now attempts
        // a purchase.
        activity.findViewById<View>(R.id.checkable_price_2).performClick()
        assertEquals(R.drawable.purchase_subscription_selected, shadowOf(purchase.background).createdFromResId)
        purchase.performClick()
        idle()
        // The attempt ends with the purchase_failed toast and writes no subscription fields.
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast())
        val before = profile(uid)
        assertNull(before[DatabaseKeys.hasSubscription])
        assertNull(before[DatabaseKeys.subscriptionType])

        // A pending purchase is not paid: nothing is recorded.
        val listener = UpdateListener(activity, PriraLiaUser(HashMap<String, Any>()))
        listener.onPurchaseUpdated(listOf(bought("six_months_subscription", 4)))
        idle()
        assertNull(profile(uid)[DatabaseKeys.hasSubscription])
        assertNull(nextStarted(activity))

        // Purchase state 0 is recorded, and the home screen is opened from a timer, so the test
        // waits with awaitStarted.
        listener.onPurchaseUpdated(listOf(bought("six_months_subscription", 0)))
        val next = awaitStarted(activity)
        assertEquals(HomeScreenActivity::class.java.name, next!!.component!!.className)
        val after = profile(uid)
        assertEquals(true, after[DatabaseKeys.hasSubscription])
        assertEquals("six_months_subscription", after[DatabaseKeys.subscriptionType])
        // The start date is the purchase's purchaseTime, START, and the expiry lies more than 170
        // days later, as a six-month plan should.
        assertEquals(START, after[DatabaseKeys.subscriptionStartDate])
        assertTrue(after[DatabaseKeys.paidExpiryDate] as Long > START + 170L * DAY)
        assertEquals("Android", after[DatabaseKeys.platform])
    }

    /**
     * Builds a Purchase from its JSON and a signature, with purchaseTime fixed to START and the
     * state chosen by the caller.
     */
    private fun bought(sku: String, state: Int) = Purchase(
            """{"orderId":"GPA.test","productId":"$sku","purchaseTime":$START,"purchaseState":$state,"purchaseToken":"t"}""",
            "test-signature")

    @Test
    fun settingsRowZeroShowsTheActiveSubscriptionOrTheOffer() {
        signUp("active@example.com", mapOf(DatabaseKeys.hasSubscription to true,
                DatabaseKeys.subscriptionType to "six_months_subscription"))
        // SETTINGS_POSITION 0 selects the subscription row; with hasSubscription true it shows
        // FragmentActiveSubscription.
        var activity = Robolectric.buildActivity(MainSettingsActivity::class.java,
                Intent(app, MainSettingsActivity::class.java).putExtra(FragmentSettings.SETTINGS_POSITION, 0)).setup().get()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.settings_container) is FragmentActiveSubscription)
        assertEquals("12.99 CA$", activity.findViewById<TextView>(R.id.price_renewal).text.toString())
        // Cancelling opens the store's subscriptions page with ACTION_VIEW rather than changing
        // anything locally.
        activity.findViewById<View>(R.id.calcel_subscription_btn).performClick()
        val store = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/account/subscriptions", store.dataString)

        // Without a subscription the offer shows, without its banner.
        FirebaseAuth.getInstance().signOut()
        signUp("free@example.com")
        // Built with no position extra, the screen still shows FragmentSubscription for an account
        // without a subscription.
        activity = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.settings_container) is FragmentSubscription)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_congratulations).visibility)
    }

    companion object {
        /**
         * START serves both as the purchaseTime in bought and as the expected
         * subscriptionStartDate; DAY is one day in milliseconds.
         */
        const val START = 1_600_000_000_000L
        const val DAY = 24L * 60 * 60 * 1000
    }
}
