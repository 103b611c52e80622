/*
 * Binds each Chat to a message_item row with the latest message's text and time, an unread badge,
 * and the other user's name and picture. The name and picture come from a one-time read of that
 * user's profile, started on each bind, so they arrive after the row is shown. The row's tag ties
 * that answer to the row it was meant for. A tap on the row's foreground starts ChatActivity for
 * the other user.
 */
package com.priralia.ui.chat

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.priralia.R
import com.priralia.data.Chat
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date

/**
 * One row per chat, in the given order; a null list shows no rows. A tap opens the chat.
 */
class MessagesAdapter(private val chats: List<Chat>?) : RecyclerView.Adapter<MessagesAdapter.MessageHolder>() {

    inner class MessageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The row's foreground, moved by SwipeMessageController over blockMatch.
         */
        val itemHolder: LinearLayout = itemView.findViewById(R.id.item_holder)
        val blockMatch: LinearLayout = itemView.findViewById(R.id.block_match)
        val userImage: CircleImageView = itemView.findViewById(R.id.user_image)
        val userName: TextView = itemView.findViewById(R.id.user_name)
        val latestMessage: TextView = itemView.findViewById(R.id.latest_message)
        val messageTime: TextView = itemView.findViewById(R.id.message_time)
        val unreadCount: TextView = itemView.findViewById(R.id.unread_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.message_item, parent, false)
        return MessageHolder(view)
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        // getItemCount is 0 for a null list, so no row is ever bound then and the !! holds.
        val chat = chats!![position]
        // This gives user2Uid when the signed-in uid equals user1Uid and user1Uid otherwise. For
        // stored uids a and b with a signed in, it gives b; with no signed-in uid, it gives a.
        val otherUserUid: String? = chat.otherUserUid(FirebaseAuth.getInstance().uid)

        holder.latestMessage.text = chat.latestMessage?.text
        // No time is shown for a chat without messages or for a message with no stored time.
        holder.messageTime.text = chat.latestMessage?.date?.let { convertDataToString(it) }
        // A missing count counts as 0, and the badge is hidden at 0.
        val unread = chat.unreadMessageCount?.toInt() ?: 0
        holder.unreadCount.text = unread.toString()
        holder.unreadCount.visibility = if (unread > 0) View.VISIBLE else View.GONE

        // These are cleared first so a recycled row does not show the previous chat's user while
        // the profile loads.
        holder.userName.text = ""
        holder.userImage.setImageResource(R.drawable.priralia_icon_big)
        // The row may be rebound to another chat before the profile arrives.
        holder.itemView.tag = otherUserUid
        if (otherUserUid != null) {
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(otherUserUid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            if (holder.itemView.tag != otherUserUid) return
                            // A missing profile reads as an empty map, so both names are null and
                            // the row shows deleted_user.
                            val user = PriraLiaUser(dataSnapshot?.value as? HashMap<String, Any?> ?: HashMap(), otherUserUid)
                            holder.userName.text = if (user.firstName != null && user.lastName != null)
                                "${user.firstName} ${user.lastName}"
                            else
                                holder.itemView.context.getString(R.string.deleted_user)
                            // The private switch wins over a stored picture; with neither, the
                            // default icon set above stays.
                            if (user.profilePicturePrivateSwitchState == true) {
                                holder.userImage.setImageResource(R.drawable.privacy_picture_logo)
                            } else if (user.profilePictureImageUrl != null) {
                                Glide.with(holder.userImage)
                                        .load(Uri.parse(user.profilePictureImageUrl))
                                        .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                                                .error(R.drawable.priralia_icon_big))
                                        .into(holder.userImage)
                            }
                        }

                        // A cancelled read leaves the cleared name and the default icon in place.
                        override fun onCancelled(error: DatabaseError?) {
                        }
                    })
        }

        holder.itemHolder.setOnClickListener {
            val intent = Intent(it.context, ChatActivity::class.java)
            // The extra is null when the chat stored no uid for the other side.
            intent.putExtra("USER_UID", otherUserUid)
            it.context.startActivity(intent)
        }
    }

    private fun convertDataToString(date: Date): String {
        // The format is month/day/year with a 24-hour clock, in the device's default locale and
        // time zone; a new formatter is built on each call.
        val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm")
        return dateFormat.format(date)
    }

    override fun getItemCount(): Int {
        return chats?.size ?: 0
    }
}
