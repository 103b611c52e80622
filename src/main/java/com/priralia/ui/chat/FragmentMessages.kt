/*
 * Lists the signed-in user's chats from the Firebase Realtime Database and lets a swipe hide a
 * chat's other user. onStart attaches eventListener to userProfiles/<uid> and onStop removes it,
 * so updates arrive only while the fragment is started. Each update rebuilds chatList, filtered
 * through SharedPreferences and sorted, and installs a new MessagesAdapter. SwipeMessageController
 * reports swipes back through onBlockedClicked, which drops the row and records the uid so later
 * updates leave it out. onCreateView must run before any update, because the listener uses the
 * lateinit messagesList and sharedPreferences.
 */
package com.priralia.ui.chat

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.priralia.R
import com.priralia.data.Chat
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.dialogs.DialogBuilder
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * A chat is hidden when its other user's uid is any key in the "com.priralia" preferences file;
 * the stored value is never read.
 */
class FragmentMessages : Fragment(), SwipeMessageAction {

    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    val dataReference: DatabaseReference = database.reference.child(DatabaseKeys.userProfiles)

    /**
     * Read once when the fragment object is created, so a sign-in that happens later is not seen
     * by onStart.
     */
    val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    /**
     * Stays null until the first update that yields a readable user, and onBlockedClicked indexes
     * it with !!.
     */
    var chatList: MutableList<Chat>? = null
    lateinit var adapter: MessagesAdapter
    lateinit var swipeMessageController: SwipeMessageController
    lateinit var messagesList: RecyclerView
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_messages, container, false)

        messagesList = view.findViewById(R.id.messages_list)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        messagesList.layoutManager = layoutManager

        val dividerItemDecoration = DividerItemDecoration(messagesList.context, layoutManager.orientation)

        //  Block or hide certain Chats
        sharedPreferences = context!!.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)

        swipeMessageController = SwipeMessageController(this)
        val itemTouchHelper = ItemTouchHelper(swipeMessageController)
        itemTouchHelper.attachToRecyclerView(messagesList)

        messagesList.addItemDecoration(dividerItemDecoration)

        return view
    }

    val eventListener: ValueEventListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot?) {

            // If the snapshot's value is not a map, user is null, and chatList and the adapter
            // stay as they were.
            val user = (dataSnapshot?.value as? HashMap<*, *>)?.let { PriraLiaUser(it) }
            if (user != null) {
                chatList = user.chats?.filter {
                    !sharedPreferences.contains(it.otherUserUid(FirebaseAuth.getInstance().uid))
                }?.toMutableList()
                // toLong drops the fraction, so 12.9 and 12.1 both sort as 12 and keep their
                // earlier relative order, since sortByDescending is stable.
                chatList?.sortByDescending { it.latestMessage?.timeIntervalSince1970?.toLong() }
                // Newest latestMessage first; chats without one sort to the end. The adapter shows
                // chatList itself, so a blocked row's position and removal match what is shown.
                adapter = MessagesAdapter(chatList)
                // A new adapter is made on every update, so adapter is set only once data has
                // arrived.
                messagesList.adapter = adapter
            }
        }

        override fun onCancelled(databaseError: DatabaseError?) {

            Log.w(TAG, "Failed to read value.", databaseError?.toException())
        }
    }

    override fun onBlockedClicked(position: Int) {

        // Assumes chatList and adapter are already set, which a swipe implies because rows exist
        // only after an update.
        val chat = chatList!![position]
        val uid = chat.otherUserUid(FirebaseAuth.getInstance().uid!!)
        chatList!!.remove(chat)
        adapter.notifyDataSetChanged()

        // The filter in onDataChange reads only the key. apply writes to disk in the background,
        // while the in-memory preferences see the key at once.
        context!!.getSharedPreferences("com.priralia", Context.MODE_PRIVATE).edit().apply {
            putString(uid, "true")
            apply()
        }

        DialogBuilder(context!!, DialogBuilder.DialogTypes.HIDE_MATCH,"This user").show()
        FlurryAgent.logEvent("Block User - Swipe")
    }

    override fun onStart() {
        super.onStart()

        if (currUser?.uid != null && database.reference != null) {
            // The listener fires once with the current data and again on each change below this
            // node.
            dataReference.child(currUser.uid).addValueEventListener(eventListener)
        }
    }

    override fun onStop() {
        super.onStop()

        if (currUser?.uid != null && database.reference != null) {
            // Removal matches the same eventListener instance added in onStart.
            dataReference.child(currUser.uid).removeEventListener(eventListener)
        }
    }

    companion object {

        private const val TAG = "FragmentMessages"

        fun newInstance(): FragmentMessages {

            return FragmentMessages()
        }
    }
}
