/*
 * Shows chat messages in a RecyclerView using two row layouts, one for each side of a
 * conversation, picked by comparing each message's uids with userUid. getItemViewType chooses the
 * type, onCreateViewHolder inflates the matching holder, and onBindViewHolder fills in the text
 * and a formatted time.
 */
package com.priralia.ui.chat

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priralia.R
import com.priralia.data.ChatMessage

import java.text.SimpleDateFormat
import java.util.Date

class ChatAdapter(private val messages: MutableList<ChatMessage>?, private val userUid: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {

        val message = messages!![position]

        // receiverUid is checked first, so a message where userUid is both sender and receiver
        // gets TYPE_SENDER. A message that matches neither falls back to TYPE_RECEIVER.
        return when (userUid) {
            message.receiverUid -> TYPE_SENDER
            message.senderUid -> TYPE_RECEIVER
            else -> TYPE_RECEIVER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {

        when (viewType) {
            TYPE_SENDER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.sender_message_item, parent, false)
                return SenderMessageHolder(view)
            }
            TYPE_RECEIVER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.receiver_message_item, parent, false)
                return ReceiverMessageHolder(view)
            }
        }
        // Reached only for a type other than the two constants, and getItemViewType never returns
        // one.
        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // A message with a null date throws at the !! below.
        val message = messages!![position]

        when (holder.itemViewType) {
            TYPE_SENDER -> {
                val senderHolder = holder as SenderMessageHolder
                senderHolder.senderMessage.text = message.text
                senderHolder.timeText.text = convertDataToString(message.date!!)
            }
            TYPE_RECEIVER -> {
                val receiverHolder = holder as ReceiverMessageHolder
                receiverHolder.receiverMessage.text = message.text
                receiverHolder.timeText.text = convertDataToString(message.date!!)
            }
        }
    }

    /**
     * Builds a new formatter on every call with the default locale and time zone, giving
     * month/day/year and 24-hour time.
     */
    private fun convertDataToString(date: Date): String {

        val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm")
        return dateFormat.format(date)
    }

    override fun getItemCount(): Int {

        // A null list counts as empty, so RecyclerView never calls the methods above that apply !!
        // to it.
        return messages?.size ?: 0
    }

    /**
     * Both holder layouts use the id time_text for the timestamp, looked up once when the holder
     * is created.
     */
    private inner class SenderMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val senderMessage: TextView = itemView.findViewById(R.id.sender_message)
        val timeText: TextView = itemView.findViewById(R.id.time_text)
    }

    private inner class ReceiverMessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val receiverMessage: TextView = itemView.findViewById(R.id.receiver_message)
        val timeText: TextView = itemView.findViewById(R.id.time_text)
    }

    companion object {

        //  Message types for RecyclerView
        private const val TYPE_SENDER = 1
        private const val TYPE_RECEIVER = 2
    }
}
