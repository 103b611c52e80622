package com.priralia.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * One chat of a profile's chats node, read from its stored map under key. Both users keep a copy
 * under the same key.
 */
class Chat(val key: String, chatMap: Map<String, Any?>) {
    val user1Uid = chatMap[DatabaseKeys.user1Uid] as String?
    val user2Uid = chatMap[DatabaseKeys.user2Uid] as String?
    val unreadMessageCount = chatMap[DatabaseKeys.unreadMessageCount] as Number?

    // Oldest first.
    val messages: List<ChatMessage> = (chatMap[DatabaseKeys.messages] as Map<String, Any?>? ?: emptyMap())
        .values.map { ChatMessage(it as Map<String, Any?>) }
        .sortedBy { it.timeIntervalSince1970 }

    val latestMessage: ChatMessage?
        get() = messages.lastOrNull()

    /**
     * Setting it keeps the value here and stores it in the signed-in user's copy of this chat.
     */
    var freeMessageCount = chatMap[DatabaseKeys.freeMessageCount] as Number?
        set(value) {
            field = value
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
                .child(FirebaseAuth.getInstance().uid!!).child(DatabaseKeys.chats).child(key)
                .child(DatabaseKeys.freeMessageCount).setValue(value)
        }

    fun otherUserUid(uid: String?): String? = if (uid == user1Uid) user2Uid else user1Uid

    // userRef is the profile whose copy of this chat is marked read.
    fun resetUnreadMessages(userRef: DatabaseReference) {
        userRef.child(DatabaseKeys.chats).child(key).child(DatabaseKeys.unreadMessageCount).setValue(0)
    }
}
