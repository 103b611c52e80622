/*
 * Runs the home screen, match list, filter panel, user profile screen, feedback tab and
 * unread-message notification under Robolectric, after seeding profiles into the database. The
 * helpers build on one another. addProfile and signUpMe prepare data, and waitFor and frames
 * advance the main looper until background loads reach the UI. swipe and tapRow replay touch
 * gestures through the decor view, at row positions read from the laid-out list. rows and names
 * read the list only through its adapter, treating view type 1 as a user row. Tests share the
 * com.priralia preferences file, where a stored uid key marks a user as hidden.
 */
package com.priralia.homescreen

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import com.appyvet.materialrangebar.RangeBar
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.priralia.AppTest
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.stubs.PushServer
import com.priralia.ui.chat.ChatActivity
import com.priralia.ui.chat.FragmentMessages
import com.priralia.ui.dialogs.DialogBuilder
import com.priralia.ui.dialogs.ProfileImageDialog
import com.priralia.ui.dialogs.ReportUserDialog
import com.priralia.ui.dialogs.SingleAlertDialog
import com.priralia.ui.homescreen.FragmentHomeScreen
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.homescreen.MatchesAdapter
import com.priralia.ui.homescreen.filter.ChildObject
import com.priralia.ui.homescreen.filter.ExpandableFilterAdapter
import com.priralia.ui.homescreen.user_profile.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Tall enough to show three matches at once.
@Config(qualifiers = "h1000dp")
class HomeScreenTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests write a uid key with the value "true" here to hide that user before the screen loads.
     * The tests also read it back after a hide.
     */
    private val prefs = app.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)

    /**
     * Every seeded profile has last name L, so rows read as the first name plus " L". The extra
     * fields are added after the names, so they override them on a clash. idle() lets the write
     * land before the next step.
     */
    private fun addProfile(uid: String, first: String, fields: Map<String, Any?> = emptyMap()) {
        profileOf(uid).setValue(mapOf("firstName" to first, "lastName" to "L") + fields)
        idle()
    }

    // Accounts outlive a test, so each test signs up a new address.
    private fun signUpMe(profile: Map<String, Any?> = mapOf("firstName" to "Me", "lastName" to "Self")) =
            signUp("me${System.nanoTime()}@example.com", profile)

    /** Polls for a background thread's result; the first request of a run loads many classes. */
    private fun waitFor(condition: () -> Boolean) {
        // The 60-second ceiling makes the final assert report a timeout as an ordinary assertion
        // failure instead of hanging the run.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Each pass first runs the queued main-looper work, so callbacks posted from a
            // background thread can update the UI before the check.
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** The number of user rows, or -1 while the loading row shows. */
    private fun rows(list: RecyclerView): Int {
        val adapter = list.adapter!!
        // An empty adapter yields 0, because all() is true on an empty range. Any row of another
        // type, such as the loading row, yields -1, which callers wait past with rows(list) >= 0.
        return if ((0 until adapter.itemCount).all { adapter.getItemViewType(it) == 1 }) adapter.itemCount else -1
    }

    /** Lets time pass on the main looper and draws the list, as the screen would each frame. */
    private fun frames(list: RecyclerView? = null) {
        // Five rounds of 100 ms, 500 ms in all. Each draw goes into a bitmap the size of the list,
        // so the list must already be laid out with a nonzero width and height, or createBitmap
        // throws.
        for (i in 1..5) {
            list?.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The names of the list's user rows, bound by its own adapter. */
    private fun names(list: RecyclerView): List<String> {
        // A fresh holder is created and bound for each user row. Names therefore come from the
        // adapter's data even for rows that are scrolled off screen, and the type filter skips the
        // loading rows.
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 1 }.map {
            val holder = adapter.createViewHolder(list, 1)
            adapter.bindViewHolder(holder, it)
            holder.itemView.findViewById<TextView>(R.id.user_name).text.toString()
        }
    }

    private fun touch(activity: Activity, action: Int, x: Float, y: Float, down: Long, time: Long) {
        // Dispatching through the decor view sends the event down the view tree as a screen touch
        // would, so the list's own swipe handling sees it. The last argument is a meta state of 0.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0))
    }

    /**
     * Gives the row's visible bounds in screen coordinates. It throws if no holder is attached at
     * that adapter position.
     */
    private fun rowRect(list: RecyclerView, position: Int) =
            Rect().also { list.findViewHolderForAdapterPosition(position)!!.itemView.getGlobalVisibleRect(it) }

    /** Swipes the row across the list quickly, or holds still before letting go, and lets it settle. */
    private fun swipe(activity: Activity, list: RecyclerView, position: Int, toRight: Boolean, slow: Boolean = false) {
        val rect = rowRect(list, position)
        // Both ends sit 20 px inside the row's edges. A right swipe runs from the left end to the
        // right end, and a left swipe the reverse.
        val from = if (toRight) rect.left + 20f else rect.right - 20f
        val to = if (toRight) rect.right - 20f else rect.left + 20f
        val down = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, from, rect.exactCenterY(), down, down)
        // Ten moves, 10 ms apart, so the finger crosses the row by down+100. Frames are drawn
        // between moves so the list redraws at every step.
        for (i in 1..10) {
            touch(activity, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, rect.exactCenterY(), down, down + i * 10)
            frames(list)
        }
        // The slow variant repeats the end point at down+200 through down+600. The finger rests
        // there before lifting at down+610, instead of lifting at down+110 while still moving.
        if (slow) for (i in 1..5) touch(activity, MotionEvent.ACTION_MOVE, to, rect.exactCenterY(), down, down + 100 + i * 100)
        touch(activity, MotionEvent.ACTION_UP, to, rect.exactCenterY(), down, down + if (slow) 610 else 110)
        frames(list)
    }

    /** Taps the swiped row's band at the given fraction of the list's width. */
    private fun tapRow(activity: Activity, list: RecyclerView, position: Int, fraction: Float) {
        val listRect = Rect().also { list.getGlobalVisibleRect(it) }
        // x is measured from the list's left edge. In these tests 0.1 and 0.3 hit the first and
        // second bands of a right swipe, and 0.9 hits the band revealed by a left swipe.
        val x = listRect.left + list.width * fraction
        val y = rowRect(list, position).exactCenterY()
        val now = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, x, y, now, now)
        // A down and an up 50 ms apart at one point make a tap.
        touch(activity, MotionEvent.ACTION_UP, x, y, now, now + 50)
        frames(list)
    }

    /**
     * Reads the has_been_matched text of whichever dialog was shown last. It throws if that dialog
     * has no such view.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.has_been_matched).text.toString()

    /**
     * Reads the stored profile straight from the database, so assertions see what the app wrote.
     */
    private fun myProfile(uid: String) = FirebaseDatabase.readNow("${DatabaseKeys.userProfiles}/$uid") as Map<*, *>

    /**
     * Shows paging and hiding together. The existing note gives 25 users per page: the first page
     * receives u01–u25 and shows 24 once u03 is dropped, and the next page adds u27 but not u26.
     */
    @Test
    fun browsesMatchesPageByPageWithoutHiddenUsers() {
        // Produces u01 to u27, zero-padded so uid order matches numeric order. The first names
        // become N01 to N27.
        val uids = (1..27).map { "u%02d".format(it) }
        uids.forEach { addProfile(it, "N" + it.drop(1)) }
        prefs.edit().putString("u03", "true").putString("u26", "true").commit()
        signUpMe()
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.matches_list)
        // Exactly 24 rows means the first page has arrived, the loading row is gone and u03 was
        // left out.
        waitFor { rows(list) == 24 }
        frames(list)
        assertEquals(24, rows(list))

        // The next page starts after all 25 users received, hidden ones included.
        val expected = (uids - "u03" - "u26").map { "N" + it.drop(1) + " L" }
        for (page in 1..2) {
            // Scrolling to the last adapter position requests the next page. waitFor then holds
            // until no loading row is left.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            frames(list)
            waitFor { rows(list) >= 0 }
        }
        // The expected list has 25 names in uid order, with N03 and N26 absent.
        assertEquals(expected, names(list))

        // A tap opens the user's profile.
        list.scrollToPosition(0)
        frames(list)
        // Position 1 is u02, because the hidden u03 comes after the first two rows.
        val card = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.card_main_match)
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same time and point inside the card make a click.
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val next = nextStarted(home)!!
        assertEquals(UserProfileActivity::class.java.name, next.component!!.className)
        assertEquals("u02", next.getStringExtra(FragmentHomeScreen.USER_ID))
        assertEquals("N02", next.getParcelableExtra<PriraLiaUser>(FragmentHomeScreen.USER)!!.firstName)
    }

    /**
     * One holder bound to three rows in turn, as a recycled row would be. Each check shows that no
     * state is left over from the previous binding.
     */
    @Test
    fun aReusedRowShowsOnlyItsOwnUsersPictureAndMatch() {
        signUpMe()
        fun user(vararg fields: Pair<String, Any?>) =
                PriraLiaUser(hashMapOf(DatabaseKeys.firstName to "A", DatabaseKeys.lastName to "B", *fields))
        // Row 0 has a private picture and a 0.87 match, row 1 has neither, and row 2 has a 0.5
        // match.
        val users = mutableListOf<PriraLiaUser?>(user(DatabaseKeys.profilePicturePrivateSwitchState to true,
                DatabaseKeys.matchingValue to 0.87), user(), user(DatabaseKeys.matchingValue to 0.5))
        val adapter = MatchesAdapter(users, app, object : MatchesAdapter.OnProfileClickListener {
            override fun onProfileClick(itemPosition: Int) {}
        })
        val holder = adapter.createViewHolder(FrameLayout(app), 1) as MatchesAdapter.UserHolder
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        // After binding row 1, the image is the app icon placeholder and the match text is empty
        // rather than row 0's 87%.
        assertEquals(R.drawable.priralia_icon_big, shadowOf(holder.userImage.drawable).createdFromResId)
        assertEquals("", holder.percentageMatch.text.toString())
        adapter.bindViewHolder(holder, 2)
        // A matching value of 0.5 shows as 50%, so the stored fraction is scaled by 100.
        assertEquals("50%", holder.percentageMatch.text.toString())
        assertEquals(app.getColor(R.color.colorPrimaryDark), (holder.percentageMatch.background as ColorDrawable).color)
    }

    @Test
    fun swipesToLikeSaveAndHideAndPushesOnlyWhenAllowed() {
        // Amina has a device token and thumbs-up on, Bilal has thumbs-up on but no token, and Chen
        // has a token but thumbs-up off. Only Amina qualifies for a push.
        addProfile("u1", "Amina", mapOf(DatabaseKeys.userUniqueDeviceID to "token-a",
                DatabaseKeys.pushThumbsUpNotificationSwitchValue to true))
        addProfile("u2", "Bilal", mapOf(DatabaseKeys.pushThumbsUpNotificationSwitchValue to true))
        addProfile("u3", "Chen", mapOf(DatabaseKeys.userUniqueDeviceID to "token-c",
                DatabaseKeys.pushThumbsUpNotificationSwitchValue to false))
        val me = signUpMe()
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.matches_list)
        // Three rows in uid order: Amina at 0, Bilal at 1, Chen at 2.
        waitFor { rows(list) == 3 }
        frames(list)

        // Like: a right swipe shows like then save; no device token, or thumbs-up off, no push.
        // After a tap on a row's buttons, a slow drag still opens the next row.
        for (position in listOf(2, 1, 0)) {
            // Only the middle row gets the slow, held drag, and it comes right after a tap on row
            // 2's buttons.
            swipe(home, list, position, true, slow = position == 1)
            tapRow(home, list, position, 0.1f)
            assertTrue(ShadowDialog.getLatestDialog() is DialogBuilder)
            assertTrue(dialogText().contains(listOf("Amina", "Bilal", "Chen")[position]))
        }
        // Waits for the first push, then requires exactly one. It is addressed to Amina's token,
        // carries the default "Me Self" name from signUpMe, and is sent with the "key=" prefixed
        // server key as authorization.
        waitFor { PushServer.receivedBodies.isNotEmpty() }
        assertEquals(1, PushServer.receivedBodies.size)
        assertTrue(PushServer.receivedBodies[0].contains("\"to\":\"token-a\""))
        assertTrue(PushServer.receivedBodies[0].contains("Me Self has liked your profile"))
        assertEquals("key=" + DatabaseKeys.firServerKey, PushServer.lastAuthorization)

        // Save, the second button of a right swipe.
        swipe(home, list, 0, true)
        // Tapping at 0.3 of the width hits save, the second band of a right swipe.
        tapRow(home, list, 0, 0.3f)
        idle()
        // savedMatches is a map keyed by the saved user's uid.
        assertTrue((myProfile(me)[DatabaseKeys.savedMatches] as Map<*, *>).containsKey("u1"))

        // A left swipe shows hide: the user leaves the list and stays hidden.
        swipe(home, list, 2, false)
        // Hiding at 0.9 after a left swipe removes Chen from the list at once. It also stores u3
        // in the preferences, and the last dialog still names Chen.
        tapRow(home, list, 2, 0.9f)
        assertEquals(listOf("Amina L", "Bilal L"), names(list))
        assertTrue(prefs.contains("u3"))
        assertTrue(dialogText().contains("Chen"))
        // Bilal, now at position 1 of two rows, can still be liked after a hide via the held drag.
        swipe(home, list, 1, true, slow = true)
        tapRow(home, list, 1, 0.1f)
        assertTrue(dialogText().contains("Bilal"))

        // The saved matches list, where the same swipe removes a saved user.
        home.findViewById<Button>(R.id.tab_saved_matches).performClick()
        // The saved tab uses the same matches_list id, so the list is looked up again after the
        // switch.
        idle()
        val saved = home.findViewById<RecyclerView>(R.id.matches_list)
        waitFor { names(saved) == listOf("Amina L") }
        frames(saved)
        // The left-swipe band removes the saved user from the list and from savedMatches. The
        // nullable cast allows savedMatches to vanish entirely once its last entry is removed.
        swipe(home, saved, 0, false)
        tapRow(home, saved, 0, 0.9f)
        idle()
        assertTrue(names(saved).isEmpty())
        assertFalse((myProfile(me)[DatabaseKeys.savedMatches] as Map<*, *>?).orEmpty().containsKey("u1"))
    }

    @Test
    fun filtersMatchesAsTheServerReadsThem() {
        // Each profile differs from the filter in at most one respect. Bilal is in France, Chen is
        // 40 (outside 25–35), Dana has a different religion and Emre a different ethnicity.
        val wanted = mapOf(DatabaseKeys.religion to "Somewhat religious", DatabaseKeys.ethnicity to "South Asian")
        // Amina's location is city plus country, yet ticking Pakistan is expected to keep her.
        addProfile("u1", "Amina", wanted + mapOf(DatabaseKeys.location to "Lahore, Pakistan", DatabaseKeys.age to 30.0))
        addProfile("u2", "Bilal", wanted + mapOf(DatabaseKeys.location to "France", DatabaseKeys.age to 30.0))
        addProfile("u3", "Chen", wanted + mapOf(DatabaseKeys.location to "Canada", DatabaseKeys.age to 40.0))
        addProfile("u4", "Dana", wanted + mapOf(DatabaseKeys.location to "Canada", DatabaseKeys.age to 30.0,
                DatabaseKeys.religion to "Religious"))
        addProfile("u5", "Emre", wanted + mapOf(DatabaseKeys.location to "Canada", DatabaseKeys.age to 30.0,
                DatabaseKeys.ethnicity to "Asian"))
        // Farah has no age field, only a date of birth, and is still expected to fall inside the
        // age range.
        addProfile("u6", "Farah", wanted + mapOf(DatabaseKeys.location to "Canada", DatabaseKeys.dateOfBirth to "Mar 01, 1996"))
        signUpMe()
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.matches_list)
        // All six profiles show before any filter is applied.
        waitFor { rows(list) == 6 }

        home.findViewById<Button>(R.id.filter_button).performClick()
        idle()
        val groups = home.findViewById<ExpandableListView>(R.id.expandableListView)
        val adapter = groups.expandableListAdapter
        // Finds the child option by name, inflates its row through the adapter and clicks its
        // checkbox. In this panel, group 0 holds religions, group 1 ethnicities and group 2
        // locations.
        fun tick(group: Int, name: String) {
            val child = (0 until adapter.getChildrenCount(group)).first { (adapter.getChild(group, it) as ChildObject).name == name }
            adapter.getChildView(group, child, false, null, groups).findViewById<CheckBox>(R.id.child_checkbox).performClick()
        }
        tick(0, "Somewhat religious")
        tick(1, "South Asian")
        tick(2, "Pakistan")
        tick(2, "Canada")
        home.findViewById<RangeBar>(R.id.age_range).setRangePinsByValue(25f, 35f)
        home.findViewById<Button>(R.id.updateBtn).performClick()
        idle()

        // Pressing update closes the filter panel.
        assertEquals(View.GONE, home.findViewById<View>(R.id.filter_container).visibility)
        // Only Amina and Farah pass all four filters, in uid order.
        waitFor { names(list) == listOf("Amina L", "Farah L") }
    }

    /**
     * Sect allows a single choice: ticking B after A clears A, and ticking B again leaves nothing.
     * Location allows several choices, each toggled on its own.
     */
    @Test
    fun filterGroupsTakeOneChoiceButLocationSeveral() {
        fun options(vararg names: String) = names.map { ChildObject().apply { name = it } }
        val map = hashMapOf("Sect" to options("A", "B"), "Location" to options("X", "Y"))
        // Selection is recorded on the ChildObject instances in the map, so selected() reads the
        // map directly.
        val adapter = ExpandableFilterAdapter(app, listOf("Sect", "Location"), map)
        fun click(group: Int, child: Int) =
                adapter.getChildView(group, child, false, null, null).findViewById<CheckBox>(R.id.child_checkbox).performClick()
        fun selected(group: String) = map[group]!!.filter { it.isSelected }.map { it.name }

        click(0, 0)
        click(0, 1)
        assertEquals(listOf("B"), selected("Sect"))
        click(0, 1)
        assertEquals(emptyList<String>(), selected("Sect"))
        click(1, 0)
        click(1, 1)
        assertEquals(listOf("X", "Y"), selected("Location"))
        click(1, 0)
        assertEquals(listOf("Y"), selected("Location"))
    }

    @Test
    fun showsAUsersProfileAndActsOnIt() {
        // Amina's profile picture is private and her gallery is public. proudOf is written
        // separately, so it exists only in the database copy.
        addProfile("u1", "Amina", mapOf(DatabaseKeys.userUniqueDeviceID to "token-a",
                DatabaseKeys.pushThumbsUpNotificationSwitchValue to true,
                DatabaseKeys.profilePictureImageUrl to "file:///a.png", DatabaseKeys.profilePicturePrivateSwitchState to true,
                DatabaseKeys.photoGalleryImageOneUrl to "file:///g1.png", DatabaseKeys.photoGalleryPrivateSwitchState to false))
        profileOf("u1").child(DatabaseKeys.proudOf).setValue("my garden")
        val me = signUpMe()
        // The screen is handed an older copy; the database copy fills the rest.
        val parcel = PriraLiaUser(hashMapOf<String, Any?>(DatabaseKeys.firstName to "Amina", DatabaseKeys.lastName to "L",
                DatabaseKeys.profilePicturePrivateSwitchState to true, DatabaseKeys.photoGalleryPrivateSwitchState to false), "u1")
        val intent = Intent(app, UserProfileActivity::class.java)
                .putExtra(FragmentHomeScreen.USER, parcel).putExtra(FragmentHomeScreen.USER_ID, "u1")
        val screen = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        // The name shows at once, taken from the parcel.
        assertEquals("Amina L", screen.findViewById<TextView>(R.id.user_profile_name).text.toString())
        // One second of looper time lets the database read fill in proudOf, which the parcel
        // lacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("my garden", screen.findViewById<TextView>(R.id.text_i_am_proud_of).text.toString())
        // By this point my profile holds this device's instance-id token.
        assertEquals(FirebaseInstanceId.getInstance().token, myProfile(me)[DatabaseKeys.userUniqueDeviceID])

        screen.findViewById<View>(R.id.btn_like).performClick()
        assertTrue(dialogText().contains("Amina"))
        waitFor { PushServer.receivedBodies.size == 1 }
        assertTrue(PushServer.receivedBodies[0].contains("\"to\":\"token-a\""))

        screen.findViewById<View>(R.id.btn_save).performClick()
        idle()
        assertTrue((myProfile(me)[DatabaseKeys.savedMatches] as Map<*, *>).containsKey("u1"))
        screen.findViewById<View>(R.id.btn_delete).performClick()
        // Delete hides the user with the same "true" preference value that the home screen's hide
        // uses.
        assertEquals("true", prefs.getString("u1", null))

        screen.findViewById<View>(R.id.btn_chat).performClick()
        val chat = nextStarted(screen)!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat screen receives the other user's uid under the USER_UID extra.
        assertEquals("u1", chat.getStringExtra("USER_UID"))

        // A private profile picture shows the placeholder; a public gallery picture its link.
        screen.findViewById<View>(R.id.user_profile_picture).performClick()
        assertNull((ShadowDialog.getLatestDialog() as ProfileImageDialog).linkToAvatar)
        screen.findViewById<View>(R.id.profile_logo_1).performClick()
        assertEquals("file:///g1.png", (ShadowDialog.getLatestDialog() as ProfileImageDialog).linkToAvatar)

        // A report needs a reason.
        screen.findViewById<View>(R.id.user_profile_report_user).performClick()
        // Clicking with an empty reason sets the field's error and stores nothing. Once the field
        // has text, exactly one report is stored under a generated key.
        val report = ShadowDialog.getLatestDialog() as ReportUserDialog
        val reason = report.findViewById<EditText>(R.id.edit_report_user)
        report.findViewById<View>(R.id.btn_report_user).performClick()
        assertEquals(app.getString(R.string.report_user_dialog_error), reason.error.toString())
        assertNull(FirebaseDatabase.readNow(DatabaseKeys.reportedUsers))
        reason.setText("rude")
        report.findViewById<View>(R.id.btn_report_user).performClick()
        idle()
        val stored = (FirebaseDatabase.readNow(DatabaseKeys.reportedUsers) as Map<*, *>).values.single() as Map<*, *>
        // The report holds the reason, my uid as reporter and u1 as the reported user, followed by
        // a confirmation alert.
        assertEquals(listOf("rude", me, "u1"), listOf(stored[DatabaseKeys.reason], stored[DatabaseKeys.reportedBy], stored[DatabaseKeys.uid]))
        assertTrue(ShadowDialog.getLatestDialog() is SingleAlertDialog)
    }

    @Test
    fun sendsFeedbackFromTheHomeScreen() {
        val me = signUpMe()
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.tab_feedback).performClick()
        idle()
        // The answers are "answer 0" to "answer 3", one per field in this order. They are stored
        // as like, hear, recommend and other, together with my uid, in a single entry under
        // feedback.
        val fields = listOf(R.id.edt_do_you_like_priralia, R.id.edt_where_you_heard_about, R.id.edt_will_you_recommend, R.id.edt_anything_more)
        fields.forEachIndexed { i, id -> home.findViewById<EditText>(id).setText("answer $i") }
        home.findViewById<Button>(R.id.send_btn).performClick()
        idle()
        val sent = (FirebaseDatabase.readNow(DatabaseKeys.feedback) as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf(me, "answer 0", "answer 1", "answer 2", "answer 3"),
                listOf(sent[DatabaseKeys.uid], sent[DatabaseKeys.like], sent[DatabaseKeys.hear], sent[DatabaseKeys.recommend], sent[DatabaseKeys.other]))
        assertTrue(ShadowDialog.getLatestDialog() is SingleAlertDialog)
    }

    @Test
    fun notificationCountsUnreadMessagesAndOpensThem() {
        // Both chats share one message. Their unread counts of 2 and 1 add up to the "3" shown in
        // the notification.
        val message = mapOf("m1" to mapOf(DatabaseKeys.text to "hi", DatabaseKeys.timeIntervalSince1970 to 1.0))
        signUpMe(mapOf(DatabaseKeys.chats to mapOf(
                "c1" to mapOf(DatabaseKeys.unreadMessageCount to 2L, DatabaseKeys.messages to message),
                "c2" to mapOf(DatabaseKeys.unreadMessageCount to 1L, DatabaseKeys.messages to message))))
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        // single() also requires that exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("3", posted.extras.getCharSequence("android.text").toString())
        // A normal launch shows FragmentHomeScreen in the home container.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.home_container) is FragmentHomeScreen)

        // Relaunching with the intent held by the notification's content intent opens
        // FragmentMessages instead.
        val opened = Robolectric.buildActivity(HomeScreenActivity::class.java,
                shadowOf(posted.contentIntent).savedIntent).setup().get()
        assertTrue(opened.supportFragmentManager.findFragmentById(R.id.home_container) is FragmentMessages)
    }
}
