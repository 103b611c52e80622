/*
 * Drives the chat screens and the messages screens end to end against the database and push server
 * that AppTest sets up. The tests check what the screens show and what lands under each user's
 * profile. They also cover push bodies, the free-message limit with its twelve-hour countdown, the
 * subscription dialog, and the messages list's order, blocking and notification. The user signed
 * up last is the signed-in one. The helpers read paths directly, bind adapter rows by hand and
 * dispatch swipe gestures, and each step idles so listeners run before assertions.
 */
package com.priralia.chat

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.priralia.AppTest
import com.priralia.R
import com.priralia.data.ChatManager
import com.priralia.data.DatabaseKeys
import com.priralia.stubs.PushServer
import com.priralia.ui.chat.ChatActivity
import com.priralia.ui.chat.FragmentMessages
import com.priralia.ui.chat.SubscriptionDialog
import com.priralia.ui.dialogs.DialogBuilder
import com.priralia.ui.homescreen.FragmentHomeScreen
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.homescreen.user_profile.UserProfileActivity
import com.priralia.view.CheckableLinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

class ChatTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)
    /**
     * One hour in seconds, the unit in which the countdown start is stored on a profile.
     */
    private val hour = 3600.0

    /** Accounts outlive a test, so each gets a new address. */
    private fun user(first: String?, profile: Map<String, Any?> = emptyMap()) =
            signUp("${first ?: "anon"}${System.nanoTime()}@example.com",
                    profile + if (first == null) emptyMap() else mapOf(DatabaseKeys.firstName to first, DatabaseKeys.lastName to "Lee"))

    /**
     * Returns the value stored at a slash-separated path, or null where nothing is stored, as the
     * countdown assertions rely on.
     */
    private fun read(path: String): Any? = FirebaseDatabase.readNow(path)

    /**
     * Each user keeps a copy of a chat under their own profile, keyed by the two uids sorted and
     * joined with an underscore. For uids b and a, the key is a_b under both profiles.
     */
    private fun chatPath(owner: String, other: String) =
            "${DatabaseKeys.userProfiles}/$owner/${DatabaseKeys.chats}/${listOf(owner, other).sorted().joinToString("_")}"

    /**
     * The texts are sorted so the result does not depend on message key order. For example, "Hi
     * there" and "Hello Ann" come back as ["Hello Ann", "Hi there"]. A missing messages node gives
     * an empty list.
     */
    private fun stored(owner: String, other: String): List<String> =
            ((read("${chatPath(owner, other)}/${DatabaseKeys.messages}") as Map<*, *>?)?.values ?: emptyList<Any>())
                    .map { (it as Map<*, *>)[DatabaseKeys.text] as String }.sorted()

    /** Runs the looper a little past now, so that layout passes and animations run. */
    private fun frames(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Each row as the list's adapter binds it, in order. */
    private fun rowTexts(list: RecyclerView, vararg ids: Int): List<String> {
        // A list that has no adapter yet reads as empty.
        val adapter = list.adapter ?: return emptyList()
        // A fresh holder is created and bound for every position, instead of reading on-screen
        // children, so rows outside the visible area count too. idle then runs whatever binding
        // queued before the texts are read.
        val holders = (0 until adapter.itemCount).map {
            adapter.createViewHolder(list, adapter.getItemViewType(it)).also { holder -> adapter.bindViewHolder(holder, it) }
        }
        idle()
        // In each row, the first of the given view ids present in that row's layout supplies the
        // text, so sent and received rows can be read in one call. first throws if a row has none
        // of them.
        return holders.map { holder ->
            ids.toList().mapNotNull { holder.itemView.findViewById<TextView>(it) }.first().text.toString()
        }
    }

    /**
     * ChatActivity gets the other user's uid in the USER_UID extra. The chat belongs to whoever
     * signed up last.
     */
    private fun openChat(otherUid: String): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java).putExtra("USER_UID", otherUid)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        idle()
        return chat
    }

    /**
     * Types into the box and presses send, then idles so the write, its listeners and any dialog
     * have run before the caller asserts.
     */
    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.typed_text).setText(text)
        chat.findViewById<Button>(R.id.sender_message_btn).performClick()
        idle()
    }

    private fun shownMessages(chat: Activity) =
            rowTexts(chat.findViewById(R.id.chat), R.id.sender_message, R.id.receiver_message)

    /**
     * Null when no dialog has been shown yet or when the latest dialog is of another type.
     */
    private fun subscriptionDialog() = ShadowDialog.getLatestDialog() as? SubscriptionDialog

    /**
     * Opens the home screen with the same NOTIFICATION_CLICK extra the unread notification
     * carries, selecting the messages fragment.
     */
    private fun openMessages(): HomeScreenActivity {
        val intent = Intent(app, HomeScreenActivity::class.java)
                .putExtra(HomeScreenActivity.NOTIFICATION_CLICK, HomeScreenActivity.MESSAGES_FRAGMENT)
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, intent).setup().get()
        idle()
        return home
    }

    @Test
    fun chatShowsTheConversationSendsAndNotifies() {
        // Ann gets a device id so a push to her can be addressed. Me, signed up last, is the user
        // who opens the chat.
        val ann = user("Ann", mapOf(DatabaseKeys.userUniqueDeviceID to "ann-device"))
        val me = user("Me")
        // ChatManager(ann, me) writes a message from Ann into both users' copies of the chat
        // without going through a screen.
        ChatManager(ann, me).addMessage("Hi there", ann, Date())
        idle()

        val chat = openChat(ann)
        assertEquals(listOf("Hi there"), shownMessages(chat))
        // Opening the chat resets the unread count in Me's copy to zero.
        assertEquals(0L, read("${chatPath(me, ann)}/${DatabaseKeys.unreadMessageCount}"))
        val title = chat.findViewById<TextView>(R.id.toolbar_title)
        assertEquals("Ann Lee", title.text.toString())

        send(chat, "Hello Ann")
        assertEquals(listOf("Hi there", "Hello Ann"), shownMessages(chat))
        // Both copies hold both messages, sorted by text.
        assertEquals(listOf("Hello Ann", "Hi there"), stored(ann, me))
        assertEquals(listOf("Hello Ann", "Hi there"), stored(me, ann))
        // Ann's copy counts one unread message, matching the badge of 1 asserted in the push to
        // her device.
        assertEquals(1L, read("${chatPath(ann, me)}/${DatabaseKeys.unreadMessageCount}"))
        // Pushes reach the server off the main thread, so awaitPush polls for them.
        val push = awaitPush(1)
        assertTrue(push, push.contains("\"to\":\"ann-device\"") && push.contains("\"badge\":\"1\""))

        // Ann's reply shows in the open chat once, and is read.
        ChatManager(ann, me).addMessage("Still there?", ann, Date())
        idle()
        // The reply arrives through the open chat's listener, is listed once, and leaves Me's
        // unread count at zero.
        assertEquals(listOf("Hi there", "Hello Ann", "Still there?"), shownMessages(chat))
        assertEquals(0L, read("${chatPath(me, ann)}/${DatabaseKeys.unreadMessageCount}"))

        // Tapping the title starts UserProfileActivity for Ann under FragmentHomeScreen.USER_ID.
        title.performClick()
        val profile = nextStarted(chat)!!
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(ann, profile.getStringExtra(FragmentHomeScreen.USER_ID))
        // Robolectric only records started intents, so the profile screen is built from the
        // recorded intent by hand.
        val shown = Robolectric.buildActivity(UserProfileActivity::class.java, profile).setup().get()
        idle()
        assertEquals("Ann Lee", shown.findViewById<TextView>(R.id.user_profile_name).text.toString())
    }

    /**
     * Polls up to 200 times, 25 ms apart, for about 5 seconds in all. It idles between tries so
     * main-thread work that sends pushes can run. It returns the count-th body received, counting
     * from 1, and throws with the bodies seen so far if none arrives.
     */
    private fun awaitPush(count: Int): String {
        repeat(200) {
            if (PushServer.receivedBodies.size >= count) return PushServer.receivedBodies[count - 1]
            Thread.sleep(25)
            idle()
        }
        throw AssertionError("pushes received: ${PushServer.receivedBodies}")
    }

    @Test
    fun aFirstChatShowsItsMessagesAndEachMessageNotifies() {
        // user(null) stores no name fields, so the chat title falls back to the deleted_user
        // string.
        val nameless = user(null, mapOf(DatabaseKeys.userUniqueDeviceID to "their-device"))
        val me = user("Me")

        val chat = openChat(nameless)
        assertEquals(chat.getString(R.string.deleted_user), chat.findViewById<TextView>(R.id.toolbar_title).text.toString())
        send(chat, "First")
        assertEquals(listOf("First"), shownMessages(chat))
        // The badge follows the receiver's unread count, rising from 1 with the first message to 2
        // with the second.
        assertTrue(awaitPush(1).contains("\"badge\":\"1\""))
        send(chat, "Second")
        assertEquals(listOf("First", "Second"), shownMessages(chat))
        assertEquals(listOf("First", "Second"), stored(nameless, me))
        assertTrue(awaitPush(2).contains("\"badge\":\"2\""))
        // Their account goes while the chat is open.
        profileOf(nameless).removeValue()
        // No assertion follows, so the test passes if removing the other profile under an open
        // chat raises nothing while the looper runs.
        idle()
    }

    @Test
    fun noMessagePushForAReceiverWithMessageNotificationsOff() {
        val off = user("Off", mapOf(DatabaseKeys.userUniqueDeviceID to "off-device",
                DatabaseKeys.pushMessageNotificationSwitchValue to false))
        val on = user("On", mapOf(DatabaseKeys.userUniqueDeviceID to "on-device"))
        // Me, signed up last and subscribed, sends both messages, so the free-message limit plays
        // no part.
        user("Me", mapOf(DatabaseKeys.hasSubscription to true))
        send(openChat(off), "To off")
        send(openChat(on), "To on")
        assertTrue(awaitPush(1).contains("\"to\":\"on-device\""))
        // The extra wait and idle give a push to Off, had one been sent, time to arrive before the
        // count is checked.
        Thread.sleep(200)
        idle()
        assertEquals(1, PushServer.receivedBodies.size)
    }

    @Test
    fun fiveFreeMessagesThenTheTwelveHourCountdown() {
        val ann = user("Ann")
        val me = user("Me")
        val chat = openChat(ann)
        // Five messages fit in the free allowance without any dialog.
        for (n in 1..5) send(chat, "m$n")
        assertNull(subscriptionDialog())
        // The sixth is refused: it is not listed, the dialog opens, and a countdown starts now,
        // stored in seconds on Me's profile.
        send(chat, "m6")
        assertEquals((1..5).map { "m$it" }, shownMessages(chat))
        val dialog = subscriptionDialog()!!
        assertTrue(dialog.isShowing)
        // Just started, the countdown shows just under twelve hours, so the text begins 11:59:5.
        assertTrue(dialog.findViewById<TextView>(R.id.subscription_dialog_time).text.startsWith("11:59:5"))
        val start = read("${DatabaseKeys.userProfiles}/$me/${DatabaseKeys.beginningTimeOfCountdown}") as Number
        // The stored start and the test's clock, both in seconds, may differ by up to 5 seconds.
        assertEquals(Date().time / 1000.0, start.toDouble(), 5.0)

        // Another try while the countdown runs neither sends nor restarts it.
        dialog.findViewById<Button>(R.id.no_thanks_btn).performClick()
        send(chat, "m7")
        assertEquals(5, shownMessages(chat).size)
        assertTrue(subscriptionDialog()!!.isShowing)
        assertEquals(start, read("${DatabaseKeys.userProfiles}/$me/${DatabaseKeys.beginningTimeOfCountdown}"))
        subscriptionDialog()!!.dismiss()

        // A subscriber has no limit.
        val bob = user("Bob")
        // Subscriber, signed up last, is the user who opens the chat with Bob, so seven messages
        // all go through.
        user("Subscriber", mapOf(DatabaseKeys.hasSubscription to true))
        val paid = openChat(bob)
        for (n in 1..7) send(paid, "p$n")
        assertEquals(7, shownMessages(paid).size)
        // Passes whether no dialog exists or the latest one is not showing.
        assertFalse(subscriptionDialog()?.isShowing ?: false)
    }

    @Test
    fun aRunningCountdownBlocksAndAnExpiredOneOpensANewWindow() {
        val ann = user("Ann")
        val me = user("Me")
        // Me's chat with Ann already holds one message and has freeMessageCount set to 5 before
        // the chat opens.
        ChatManager(me, ann).addMessage("old", me, Date())
        profileOf(me).child(DatabaseKeys.chats).child(listOf(me, ann).sorted().joinToString("_"))
                .child(DatabaseKeys.freeMessageCount).setValue(5)
        // Two hours ago, a whole number of seconds (read back as a Long).
        profileOf(me).child(DatabaseKeys.beginningTimeOfCountdown).setValue(Date().time / 1000 - 2 * 3600)
        idle()
        val running = openChat(ann)
        send(running, "blocked")
        assertEquals(listOf("old"), stored(me, ann))
        // Two of the twelve hours have passed, so 12 − 2 = 10 hours remain and the time shows
        // 09:59:5 at the start.
        assertTrue(subscriptionDialog()!!.findViewById<TextView>(R.id.subscription_dialog_time).text.startsWith("09:59:5"))
        subscriptionDialog()!!.dismiss()

        // Thirteen hours ago lies past the twelve-hour window, and this time it is written as a
        // Double.
        profileOf(me).child(DatabaseKeys.beginningTimeOfCountdown).setValue(Date().time / 1000.0 - 13 * hour)
        idle()
        val chat = openChat(ann)
        for (n in 1..5) send(chat, "w$n")
        // All five new messages are stored, 1 old + 5 = 6, and the expired countdown is removed
        // from the profile.
        assertEquals(6, stored(me, ann).size)
        assertNull(read("${DatabaseKeys.userProfiles}/$me/${DatabaseKeys.beginningTimeOfCountdown}"))
        // The latest dialog is still the one dismissed above, so this checks that no new dialog
        // appeared during the five sends.
        assertFalse(subscriptionDialog()!!.isShowing)
        send(chat, "w6")
        // The sixth message of the new window is refused, so six stay stored and the dialog opens
        // again.
        assertEquals(6, stored(me, ann).size)
        assertTrue(subscriptionDialog()!!.isShowing)
    }

    @Test
    fun theSubscriptionDialogBuysThroughBillingWhichAnswersUnpaid() {
        val ann = user("Ann")
        val me = user("Me")
        // A countdown started an hour ago blocks even the first message, so the dialog opens at
        // once.
        profileOf(me).child(DatabaseKeys.beginningTimeOfCountdown).setValue(Date().time / 1000.0 - hour)
        idle()
        val chat = openChat(ann)
        send(chat, "blocked")
        val dialog = subscriptionDialog()!!
        idle()
        val month = dialog.findViewById<CheckableLinearLayout>(R.id.checkable_price_1)
        val sixMonths = dialog.findViewById<CheckableLinearLayout>(R.id.checkable_price_2)
        assertEquals("4.99 CA$", dialog.findViewById<TextView>(R.id.price_month).text.toString())
        val continueBtn = dialog.findViewById<Button>(R.id.continue_btn)
        // Continue with no price option checked leaves the dialog open.
        continueBtn.performClick()
        assertTrue(dialog.isShowing)
        month.performClick()
        // The price options act as a single choice: checking the six-month one unchecks the month.
        sixMonths.performClick()
        assertFalse(month.isChecked)
        assertTrue(sixMonths.isChecked)
        // With a plan checked, continue goes through billing, which here answers unpaid. The
        // dialog closes, the purchase_failed toast shows, and hasSubscription stays unset.
        continueBtn.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(chat.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast())
        assertNull(read("${DatabaseKeys.userProfiles}/$me/${DatabaseKeys.hasSubscription}"))
    }

    @Test
    fun messagesListNewestFirstOpensAChatAndBlocksBySwipe() {
        val ann = user("Ann")
        val bob = user("Bob")
        val cat = user("Cat")
        val me = user("Me")
        // The dates are given out of order, with Bob newest at 3,000,000 ms, Cat at 2,000,000 and
        // Ann at 1,000,000, so the list must sort newest first.
        ChatManager(ann, me).addMessage("from ann", ann, Date(1_000_000))
        ChatManager(bob, me).addMessage("from bob", bob, Date(3_000_000))
        ChatManager(cat, me).addMessage("from cat", cat, Date(2_000_000))
        idle()
        val home = openMessages()
        val list = home.findViewById<RecyclerView>(R.id.messages_list)
        assertEquals(listOf("from bob", "from cat", "from ann"), rowTexts(list, R.id.latest_message))
        assertEquals(listOf("Bob Lee", "Cat Lee", "Ann Lee"), rowTexts(list, R.id.user_name))

        // frames lets the list lay out its children, and getChildAt(1) is then Cat's row, second
        // in that order.
        frames()
        list.getChildAt(1).findViewById<View>(R.id.item_holder).performClick()
        val opened = nextStarted(home)!!
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        assertEquals(cat, opened.getStringExtra("USER_UID"))

        // Blocking Cat removes the row and stores Cat's uid as a key in the app preferences.
        swipeLeftAndTapBlock(home, list, 1)
        assertEquals(listOf("from bob", "from ann"), rowTexts(list, R.id.latest_message))
        assertTrue(prefs.contains(cat))
        val dialog = ShadowDialog.getLatestDialog() as DialogBuilder
        assertEquals("This user was hidden from your matches.", dialog.findViewById<TextView>(R.id.has_been_matched).text.toString())
    }

    /**
     * Swipes a row's item_holder from near its right edge toward the left, then taps near the
     * right end of the block_match view it uncovers. The events go to the window's decor view, so
     * they pass through the list's touch handling.
     */
    private fun swipeLeftAndTapBlock(activity: Activity, list: RecyclerView, row: Int) {
        val holder = list.getChildAt(row).findViewById<View>(R.id.item_holder)
        val at = IntArray(2)
        holder.getLocationInWindow(at)
        val y = at[1] + holder.height / 2f
        val right = at[0] + holder.width - 10f
        // Each touch advances the event time by 16 ms, roughly one frame.
        var time = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            time += 16
            // ItemTouchHelper moves the row while the list draws.
            list.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        }
        touch(MotionEvent.ACTION_DOWN, right)
        // The finger moves left in sevenths of right. With right = 1000, the moves land near 857,
        // 714, 571, 429, 286 and 143, and the lift is at 143.
        for (step in 1..6) touch(MotionEvent.ACTION_MOVE, right - step * right / 7)
        touch(MotionEvent.ACTION_UP, right / 7)
        // A second of frames lets the swipe settle. The row must then be translated left, which
        // confirms the swipe took hold.
        frames(1000)
        list.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        assertTrue(holder.translationX < 0)
        val block = Rect()
        list.getChildAt(row).findViewById<View>(R.id.block_match).getGlobalVisibleRect(block)
        // The block view's bounds are read after the swipe, so the tap lands where the view lies
        // once the row has moved.
        touch(MotionEvent.ACTION_DOWN, block.right - 10f)
        touch(MotionEvent.ACTION_UP, block.right - 10f)
        idle()
    }

    @Test
    fun aBlockedChatStaysOutAndANewMessageMovesItsChatToTheTop() {
        val ann = user("Ann")
        val bob = user("Bob")
        val me = user("Me")
        ChatManager(ann, me).addMessage("from ann", ann, Date(1_000_000))
        ChatManager(bob, me).addMessage("from bob", bob, Date(2_000_000))
        idle()
        val list = openMessages().findViewById<RecyclerView>(R.id.messages_list)
        assertEquals(listOf("from bob", "from ann"), rowTexts(list, R.id.latest_message))
        ChatManager(ann, me).addMessage("ann again", ann, Date(3_000_000))
        idle()
        // Ann's new message moves her chat above Bob's.
        assertEquals(listOf("ann again", "from bob"), rowTexts(list, R.id.latest_message))

        // Storing Bob's uid in the preferences is the same entry the swipe writes, and after it
        // even a new message from Bob keeps his chat out.
        prefs.edit().putString(bob, "true").apply()
        ChatManager(bob, me).addMessage("bob again", bob, Date(4_000_000))
        idle()
        assertEquals(listOf("ann again"), rowTexts(list, R.id.latest_message))
        // A newly opened messages screen also leaves Bob out, so the block holds beyond the list
        // already showing.
        assertEquals(listOf("ann again"), rowTexts(openMessages().findViewById(R.id.messages_list), R.id.latest_message))
    }

    @Test
    fun theUnreadNotificationOpensTheHomeScreenOnItsMessages() {
        val ann = user("Ann")
        val me = user("Me")
        ChatManager(ann, me).addMessage("one", ann, Date())
        idle()
        ChatManager(ann, me).addMessage("two", ann, Date())
        idle()
        // The home screen is opened without the notification extra.
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        idle()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        // Exactly one notification is present, numbered 2 for Ann's two unread messages.
        assertEquals(2, notification.number)
        // The last intent saved in the notification's PendingIntent targets the home screen with
        // the messages_fragment extra. The first home screen, opened without that extra, shows a
        // different fragment.
        val opens = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(HomeScreenActivity::class.java.name, opens.component!!.className)
        assertEquals("messages_fragment", opens.getStringExtra("notification_click"))
        assertNotEquals(FragmentMessages::class.java, home.supportFragmentManager.findFragmentById(R.id.home_container)!!.javaClass)

        // Launching that saved intent puts FragmentMessages in home_container.
        val reopened = Robolectric.buildActivity(HomeScreenActivity::class.java, opens).setup().get()
        idle()
        assertTrue(reopened.supportFragmentManager.findFragmentById(R.id.home_container) is FragmentMessages)
    }
}
