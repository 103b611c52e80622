/*
 * Shows a one-to-one conversation between the signed-in user and the user whose uid arrives in the
 * launching intent, and lets the signed-in user send messages to that user. onCreate attaches a
 * listener to the signed-in user's profile, and each profile value rebuilds userInfo and runs
 * doAfterInit. doAfterInit finds the chat with the other user: the first time it fills chatList
 * and the adapter, and on later updates it appends newer messages; if no chat exists it starts
 * one. Sending goes through a free-message and countdown check for users without a subscription,
 * then writes the message through ChatManager and reads the recipient's profile once to push a
 * notification.
 */
package com.priralia.ui.chat

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.priralia.BaseActivity
import com.priralia.InitUserInterface
import com.priralia.R
import com.priralia.data.Chat
import com.priralia.data.ChatManager
import com.priralia.data.ChatMessage
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.networking.firebase.PushNotificationSender
import com.priralia.ui.homescreen.FragmentHomeScreen
import com.priralia.ui.homescreen.user_profile.UserProfileActivity
import com.flurry.android.FlurryAgent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Date
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger


class ChatActivity: BaseActivity(), InitUserInterface {

    private lateinit var toolbarTitle: TextView
    /**
     * Set in onCreate only when the intent carries USER_UID, so the launching intent must supply
     * that extra before doAfterInit reads it.
     */
    private lateinit var otherUserUid: String

    private var recyclerView: RecyclerView? = null
    private var adapter: ChatAdapter? = null
    private val database = FirebaseDatabase.getInstance()
    private lateinit var textField: EditText
    private lateinit var sendMessageBtn: Button

    /**
     * Passed to ChatAdapter when the adapter is built; it is replaced once, with a copy of the
     * stored messages, before that adapter exists, and after that only appended to.
     */
    private var chatList: MutableList<ChatMessage> = arrayListOf()

    /**
     * Holds the reference and listener from updateToolbarWithUserInfo so onDestroy can detach
     * them; a later call overwrites it, keeping only the newest pair.
     */
    private var toolbarListener: Pair<DatabaseReference, ValueEventListener>? = null

    /**
     * Null when there is no current user at construction, in which case no profile listener is
     * attached and doAfterInit is never triggered from here.
     */
    private val profileRef = currUser?.let { database.reference.child(DatabaseKeys.userProfiles).child(it.uid) }

    // Follows the signed-in user's profile, and so its chats, while the chat is open.
    private val profileListener = object : ValueEventListener {
        // A snapshot with no value returns before userInfo is touched, so doAfterInit only ever
        // sees a parsed profile.
        override fun onDataChange(dataSnapshot: DataSnapshot?) {
            @Suppress("UNCHECKED_CAST")
            userInfo = PriraLiaUser(dataSnapshot?.value as HashMap<Any?, Any>? ?: return)
            doAfterInit()
        }

        override fun onCancelled(error: DatabaseError?) {
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_chat
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        // The action bar's own title is blanked; the other user's name is written to toolbarTitle
        // once their profile is read.
        supportActionBar!!.title = ""

        toolbarTitle = findViewById(R.id.toolbar_title)
        sendMessageBtn = findViewById(R.id.sender_message_btn)
        textField = findViewById(R.id.typed_text)

        if (intent!!.extras != null && intent!!.extras!!.containsKey("USER_UID")) {
            otherUserUid = intent!!.extras!!.getString("USER_UID")!!
        }

        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        FlurryAgent.logEvent("Chat Conversation Page View")

        if (!chatList.isEmpty()) {

            recyclerView!!.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    recyclerView!!.scrollToPosition(chatList.size - 1)
                }
            })
        }

        // Firebase delivers the current value once on attach and again on every change, so
        // doAfterInit runs first here and then after each profile update.
        profileRef?.addValueEventListener(profileListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both listeners are detached so no later callback writes to the views of a finished
        // activity.
        profileRef?.removeEventListener(profileListener)
        toolbarListener?.let { (ref, listener) -> ref.removeEventListener(listener) }
    }

    /**
     * Runs on every profile value, so it must tolerate repeats: chatList and the adapter are built
     * only while chatList is empty, and later values only append. Example: 3 messages shown and 4
     * stored, so the fourth is appended at index 3 and the adapter is told about position 3.
     */
    override fun doAfterInit() {

        val senderId = currUser?.uid
        val chats = userInfo.chats
        var isNewChat = true

        if (senderId != null) {
            // isNewChat starts true and is cleared when a chat with otherUserUid is found.
            chats!!.forEach { chat ->
                val otherParticipant = chat.otherUserUid(senderId)

                if (otherParticipant == otherUserUid) {

                    if (chatList.isEmpty()) {
                        chatList = chat.messages.toMutableList()
                        adapter = ChatAdapter(chatList, senderId)

                        initChat(chat, senderId)
                        updateToolbarWithUserInfo(otherUserUid, toolbarTitle)
                    } else if (chatList.size < chat.messages.size) {
                        chatList.add(chat.messages.last())
                        adapter?.notifyItemInserted(chatList.size - 1)
                    }
                    // What arrives while the chat is open is read at once.
                    if ((chat.unreadMessageCount?.toInt() ?: 0) > 0) chat.resetUnreadMessages(userInfo.userRef)

                    isNewChat = false
                }
            }

            // No existing conversation with this user yet, so start a new one, once
            if (isNewChat && adapter == null) {
                // The adapter == null check keeps a later profile value from building a second
                // adapter and wiring the send button again while the new chat still has no stored
                // messages.
                adapter = ChatAdapter(chatList, senderId)
                initChat(ChatManager(senderId, otherUserUid).getChat(), senderId)
                updateToolbarWithUserInfo(otherUserUid, toolbarTitle)
            }
        }
    }

    /**
     * Reads the other user's profile, shows their full name, and makes the title open their
     * profile screen with the parsed user and uid as extras.
     */
    private fun updateToolbarWithUserInfo(userUid: String, toolbarTitle: TextView) {
        val userRef = database.reference
            .child(DatabaseKeys.userProfiles)
            .child(userUid)

        val userInfoListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot?) {

                val value = dataSnapshot?.value

                if (value != null) {
                    @Suppress("UNCHECKED_CAST")
                    val userInfo = PriraLiaUser(value as HashMap<String, Any?>)
                    // Built before the null check; when either name part is missing, the
                    // deleted_user string is shown instead of this text.
                    val fullName = "${userInfo.firstName} ${userInfo.lastName}"
                    if (userInfo.firstName != null && userInfo.lastName != null) {
                        toolbarTitle.text = fullName
                    } else {
                        toolbarTitle.text = getString(R.string.deleted_user)
                    }
                    toolbarTitle.setOnClickListener {
                        val intent = Intent(this@ChatActivity, UserProfileActivity::class.java)
                        intent.putExtra(FragmentHomeScreen.USER, userInfo)
                        intent.putExtra(FragmentHomeScreen.USER_ID, userUid)
                        startActivity(intent)
                    }
                }
            }

            override fun onCancelled(error: DatabaseError?) {
                Log.w(TAG, "Failed to read value.", error?.toException())
            }
        }

        // The listener stays attached while the chat is open, so the title and its click target
        // follow later profile changes.
        userRef.addValueEventListener(userInfoListener)
        // Kept so onDestroy can detach it.
        toolbarListener = userRef to userInfoListener
    }

    /**
     * Looks up the list view here rather than in onCreate, attaches the layout manager and
     * adapter, and wires the send button to the chat found or started by doAfterInit.
     */
    private fun initChat(currentChat: Chat, senderId: String) {

        recyclerView = findViewById(R.id.chat)

        if (recyclerView != null) {
            recyclerView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }

        if (recyclerView != null) {
            recyclerView!!.adapter = adapter
        }

        if (recyclerView != null) {
            val viewTreeObserver = recyclerView!!.viewTreeObserver

            // This listener stays registered, so every layout pass, including those after new
            // items arrive, scrolls to the last message when the list is not empty.
            viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {

                    if (chatList.size != 0 && recyclerView != null)
                        recyclerView!!.smoothScrollToPosition(chatList.size - 1)
                }
            })
        }

        sendMessageBtn.setOnClickListener {

            // A null subscription flag counts as no subscription.
            if (userInfo.hasSubscription != null && userInfo.hasSubscription!!)
                sendMessage(currentChat, senderId)
            else
                sendMessageWithoutSubscription(currentChat, senderId)
        }

        if (currentChat.unreadMessageCount != null) {
            currentChat.resetUnreadMessages(userInfo.userRef)

        }
    }

    // Users without a subscription get a few free messages, then must wait out the countdown
    private fun sendMessageWithoutSubscription(currentChat: Chat, senderId: String) {


        // The countdown is kept on userInfo, while the free count is kept on each chat.
        if (userInfo.beginningTimeOfCountdown != null) {

            val timeNow = Date().time

            // The countdown start is stored in seconds
            val timeCountDown = TIME_INTERVAL_IN_MILLISECONDS + (userInfo.beginningTimeOfCountdown!!*(1000.0)).toLong()

            if (timeCountDown <= timeNow) {

                // Once the wait is over, the countdown is cleared and this message counts as the
                // first free one again.
                currentChat.freeMessageCount = 1
                userInfo.beginningTimeOfCountdown = null
                sendMessage(currentChat, senderId = senderId)
            } else {
                showSubscriptionDialog()
            }
        } else {
            // Example with FREE_MESSAGE_LIMIT 5: null becomes 1, and counts 1 to 4 step up to 5,
            // each sending; at 5 the next press starts the countdown instead of sending.
            if (currentChat.freeMessageCount == null) {

                currentChat.freeMessageCount = 1
                sendMessage(currentChat, senderId)
            } else if (currentChat.freeMessageCount!!.toInt() < FREE_MESSAGE_LIMIT) {

                currentChat.freeMessageCount = currentChat.freeMessageCount!!.toInt() + 1
                sendMessage(currentChat, senderId = senderId)
            } else {
                // Stored in seconds as a Double, matching the multiplication by 1000 above.
                userInfo.beginningTimeOfCountdown = (Date().time.toDouble())/(1000.0)
                showSubscriptionDialog()
            }
        }
    }

    private fun showSubscriptionDialog() {

        // Falls back to now when no countdown is set, which gives the full interval. Example: a
        // countdown started 2 hours ago leaves 36,000,000 ms for the dialog.
        val beginTime = userInfo.beginningTimeOfCountdown ?: (Date().time.toDouble())/(1000.0)
        val futureMilliseconds = TIME_INTERVAL_IN_MILLISECONDS.toDouble() + (beginTime*(1000.0)) - (Date().time.toDouble())

        val subscriptionDialog = SubscriptionDialog(this, futureMilliseconds.toLong())
        subscriptionDialog.show()
    }

    /**
     * Takes whatever is in the text field, clears it, shows the returned message at the end of the
     * list, and notifies the recipient.
     */
    private fun sendMessage(currentChat: Chat, senderId: String) {
        val text = textField.text.toString()
        val newMessage = ChatManager(currentChat.user1Uid!!,
            currentChat.user2Uid!!)
            .addMessage(text, senderId, Date())
        textField.setText("")
        // doAfterInit appends only when the stored chat has more messages than chatList, so this
        // local copy counts toward that comparison.
        chatList.add(newMessage)

        adapter?.notifyItemInserted(chatList.size - 1)

        recyclerView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Scrolls only when the list holds more than one message.
                if (chatList.size - 1 > 0)
                    recyclerView!!.smoothScrollToPosition(chatList.size - 1)
            }
        })

        FlurryAgent.logEvent("Send Message")

        // Derived from the chat rather than the field, so the recipient follows the chat's two
        // stored uids.
        val otherUserUid = currentChat.otherUserUid(senderId)!!

        sendUserNotification(otherUserUid)
    }

    /**
     * Reads the recipient's profile and, if they have a device id and their message switch is not
     * off, sends a push whose badge is their unread count plus one.
     */
    private fun sendUserNotification(userUid: String) {
        val userRef = database.reference
            .child(DatabaseKeys.userProfiles)
            .child(userUid)
        // Starts at 1 and drops to 0 after the first push, so the push is sent at most once.
        val counter = AtomicInteger(1)

        val userInfoListener = object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // The first value is all a message needs, so the listener goes at once.
                userRef.removeEventListener(this)
                try {
                    @Suppress("UNCHECKED_CAST")
                    val userInfoMap = dataSnapshot?.value as HashMap<String, Any?>

                    val userInfo = PriraLiaUser(userInfoMap)

                    // Only notify once per message
                    if (counter.get() == 1) {
                        // A missing message switch counts as on.
                        if (userInfo.userUniqueDeviceID != null && userInfo.pushMessageNotificationSwitchValue != false) {
                            // Example: a recipient with 2 unread messages gets a badge of 3.
                            PushNotificationSender(
                                this@ChatActivity,
                                userInfo.userUniqueDeviceID!!,
                                "Someone has sent message to you. Tap to open PriraLia",
                                (userInfo.numberOfUnreadMessages.toInt() + 1).toLong()
                            ).execute("")

                            counter.decrementAndGet()
                        }
                    }
                } catch (e: NullPointerException) {
                    Log.e("TypeCastException", TAG)
                }
            }

            override fun onCancelled(databaseError: DatabaseError?) {
                Log.w(TAG, "Failed to read value.", databaseError?.toException())
            }
        }

        userRef.addValueEventListener(userInfoListener)
    }

    companion object {
        const val TAG = "ChatActivity"
        /**
         * Free messages each chat allows before the countdown starts.
         */
        private const val FREE_MESSAGE_LIMIT: Int = 5
        /**
         * Wait before free messages resume, equal to 12 hours.
         */
        private const val TIME_INTERVAL_IN_MILLISECONDS = 43200000
    }
}
