package com.priralia.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Date

/**
 * Writes the chat of two users. Each user's profile keeps a copy of it under one key, the two uids
 * sorted and joined, so the key is the same whichever user writes first.
 */
class ChatManager(private val user1Uid: String, private val user2Uid: String) {

    private val userProfilesRef = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
    private val chatKey = listOf(user1Uid, user2Uid).sorted().joinToString("_")

    /**
     * A chat of the pair with no messages yet, for a pair not found in the user's chats. Written
     * messages are read back through PriraLiaUser.chats.
     */
    fun getChat(): Chat = Chat(chatKey, mapOf(DatabaseKeys.user1Uid to user1Uid, DatabaseKeys.user2Uid to user2Uid))

    /**
     * Stores the message in both users' copies of the chat and raises the receiver's unread count.
     * The time is stored in seconds since 1970.
     */
    fun addMessage(text: String, senderUid: String, date: Date): ChatMessage {
        val receiverUid = if (senderUid == user1Uid) user2Uid else user1Uid
        val id = userProfilesRef.push().key!!
        val message = hashMapOf<String, Any?>(
            DatabaseKeys.id to id,
            DatabaseKeys.text to text,
            DatabaseKeys.senderUid to senderUid,
            DatabaseKeys.receiverUid to receiverUid,
            DatabaseKeys.timeIntervalSince1970 to date.time / 1000.0
        )

        val updates = HashMap<String, Any?>()
        listOf(user1Uid, user2Uid).forEach { uid ->
            val chatPath = "$uid/${DatabaseKeys.chats}/$chatKey"
            updates["$chatPath/${DatabaseKeys.user1Uid}"] = user1Uid
            updates["$chatPath/${DatabaseKeys.user2Uid}"] = user2Uid
            updates["$chatPath/${DatabaseKeys.messages}/$id"] = message
        }
        userProfilesRef.updateChildren(updates)

        // Read, then write the count one higher; a missing count counts as 0.
        val unreadRef = userProfilesRef.child(receiverUid).child(DatabaseKeys.chats).child(chatKey)
            .child(DatabaseKeys.unreadMessageCount)
        unreadRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                unreadRef.setValue(((dataSnapshot?.value as Number?)?.toLong() ?: 0L) + 1)
            }

            override fun onCancelled(error: DatabaseError?) {
            }
        })

        return ChatMessage(message)
    }
}
