package com.priralia.data

import java.util.Date

/**
 * One message of a chat, read from its stored map. The time is in seconds since 1970, so date is
 * that time in milliseconds.
 */
class ChatMessage(messageMap: Map<String, Any?>) {
    val text = messageMap[DatabaseKeys.text] as String?
    val senderUid = messageMap[DatabaseKeys.senderUid] as String?
    val receiverUid = messageMap[DatabaseKeys.receiverUid] as String?
    val timeIntervalSince1970 = (messageMap[DatabaseKeys.timeIntervalSince1970] as Number?)?.toDouble()
    val date = timeIntervalSince1970?.let { Date((it * 1000.0).toLong()) }
}
