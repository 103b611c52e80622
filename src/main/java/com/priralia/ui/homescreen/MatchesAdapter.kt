/*
 * Shows matched users in a RecyclerView, turning each non-null entry of the caller's mutable list
 * into a user card and each null entry into a loading spinner row. The adapter edits that list in
 * place. A trailing null is appended and dropped while more results load, a whole page can be
 * swapped in, and single users can be removed. Every edit is followed by the matching notify call
 * so the RecyclerView rebinds the affected rows. Touches on a card report its adapter position
 * through OnProfileClickListener.
 */
package com.priralia.ui.homescreen

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.priralia.R
import com.priralia.data.PriraLiaUser
import com.priralia.util.ScreenDensityUtil

class MatchesAdapter(
    private val matchesList: MutableList<PriraLiaUser?>?,
    private val context: Context,
    private val onProfileClickListener: OnProfileClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder, where any
     * type other than USER_TYPE inflates the loading row.
     */
    companion object {
        private const val USER_TYPE = 1
        private const val PROGRESS_TYPE = 2
        private const val DATA_N_A = "N/A"
        /**
         * A full name this many characters long or longer is shortened to the first name plus the
         * last initial.
         */
        private const val MAX_LENGTH_OF_NAME = 15
    }

    private val screenUtils: ScreenDensityUtil = ScreenDensityUtil(context)
    /**
     * Glide options shared by every card: the app icon shows while loading and on failure, and the
     * image is center-cropped to an 80 dp square in pixels, e.g. 160 x 160 at density 2.0.
     */
    private var requestOptions: RequestOptions =
        RequestOptions()
            .placeholder(R.drawable.priralia_icon_big)
            .error(R.drawable.priralia_icon_big)
            .centerCrop().override(
                (80f * screenUtils.screenDensity).toInt(),
                (80f * screenUtils.screenDensity).toInt()
            )
    var isLoaded = false

    inner class UserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mainLayout: RelativeLayout = itemView.findViewById(R.id.rr_main_layout)
        var matchView: CardView = itemView.findViewById(R.id.card_main_match)
        val userImage: ImageView = itemView.findViewById(R.id.user_image)
        val userName: TextView = itemView.findViewById(R.id.user_name)
        val userNationality: TextView = itemView.findViewById(R.id.user_nationality)
        val userLocation: TextView = itemView.findViewById(R.id.user_location)
        val userTag: TextView = itemView.findViewById(R.id.user_tag)
        val userProfession: TextView = itemView.findViewById(R.id.user_profession)
        val percentageMatch: TextView = itemView.findViewById(R.id.percentage_match)

        init {
            matchView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // adapterPosition is RecyclerView.NO_POSITION (-1) when the row
                        // is no longer bound to a position.
                        onProfileClickListener.onProfileClick(adapterPosition)
                    }
                    // Returning false leaves the touch unconsumed, so the card's own click
                    // handling still runs.
                    return false
                }
            })

        }
    }

    inner class LoadingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.loading)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == USER_TYPE) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.match_item, parent, false)
            UserHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.loading_item, parent, false)
            LoadingHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserHolder) {
            val user = matchesList!![position]
            var userName: String = "${user?.firstName} ${user?.lastName}"
            // Example: "Alexandra Smith" is 15 characters, so it is shown as "Alexandra S.".
            if(userName.length >= MAX_LENGTH_OF_NAME) {
                userName = "${user?.firstName} ${user?.lastName!!.get(0)}."
            }
            holder.userName.text = userName
            // The picture loads only when a URL exists and the private switch is off. A private
            // picture shows the privacy logo instead, and no picture the app icon.
            if (user?.profilePictureImageUrl != null && !user.profilePicturePrivateSwitchState!!) {
                try {
                    Glide.with(context)
                        .load(Uri.parse(user.profilePictureImageUrl))
                        .apply(requestOptions)
                        .into(holder.userImage)
                } catch (e: Exception) {
                    Log.d("Matches List Adapter", "Error while loading user profile page ${user.userUid}")
                }
            } else if (user?.profilePicturePrivateSwitchState == true) {
                holder.userImage.setImageResource(R.drawable.privacy_picture_logo);
            } else {
                holder.userImage.setImageResource(R.drawable.priralia_icon_big)
            }
            holder.userLocation.text = user?.location ?: DATA_N_A
            if (user?.matchingValue != null) {
                // matchingValue is a fraction and toInt truncates, so 0.876 shows as "87%".
                holder.percentageMatch.text =
                    "${(user.matchingValue!! * 100).toInt()}%"
                holder.percentageMatch.setBackgroundResource(R.color.colorPrimaryDark)
            } else {
                // Text and background are reset because a recycled holder may still show the
                // previous user's score.
                holder.percentageMatch.text = ""
                holder.percentageMatch.setBackgroundColor(Color.TRANSPARENT)
            }
            holder.userNationality.text = user?.ethnicity ?: DATA_N_A
            holder.userProfession.text =
                user?.profession ?: DATA_N_A
            // With no descriptions the text is set to null, which a TextView shows as empty.
            holder.userTag.text = user?.personalityDescriptions?.joinToString(", ")
            holder.matchView.setOnClickListener {
                Log.d("ChatActivity", "Clicked link to User Profile: $userName, uid = ${user?.userUid}")
            }
        } else if (holder is LoadingHolder) {
            // Spinner rows carry no data, so binding only puts the bar in indeterminate mode.
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry is the loading placeholder added by addLoadingItem.
        return if (matchesList!![position] != null) {
            USER_TYPE
        } else PROGRESS_TYPE
    }

    override fun getItemCount(): Int {
        return if (matchesList == null) 0 else matchesList.size
    }

    fun addLoadingItem() {
        matchesList?.add(matchesList.size, null)
        // The placeholder now sits at the last index, e.g. size 10 after adding means index 9 is
        // notified.
        notifyItemInserted((matchesList?.size ?: 0) - 1)
    }

    fun removeLoadingItem() {
        if (matchesList != null && matchesList.size == 0) return
        // Drops the final entry, where addLoadingItem puts the placeholder. After removal the new
        // size equals the removed index, so notifying at size names the right row.
        matchesList?.removeAt(matchesList.size - 1)
        notifyItemRemoved(matchesList?.size ?: 0)
    }

    interface OnProfileClickListener {
        fun onProfileClick(itemPosition: Int)
    }

    fun updateList(newMatchesList: List<PriraLiaUser?>) {
        // An empty page leaves the current contents and rows untouched.
        if (newMatchesList.isNotEmpty()) {
            matchesList!!.clear()
            matchesList.addAll(newMatchesList)
            notifyDataSetChanged()
        }
    }

    fun removeUserFromList(position: Int) {
        notifyItemChanged(position)
        matchesList!!.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds every row from position onward, since each one moved up by one index.
        notifyItemRangeChanged(position, matchesList.size)
    }
}
