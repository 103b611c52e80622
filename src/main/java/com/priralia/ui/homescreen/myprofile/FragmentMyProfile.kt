/*
 * Shows the signed-in user's profile: avatar, full name, location, and a tappable list of profile
 * sections taken from a string array. onCreateView wires the views and list adapter. Each onResume
 * runs one single-value read of the user's node under userProfiles, and the result flows into
 * setUserInfoFields, which fills the views and records linkToAvatar. The edit icon opens a popup
 * that either shows the avatar in a dialog or starts ProfilePictureActivity. Row taps reach
 * onProfileItemClick, which starts one of five activities by position. isAttached, kept by
 * onAttach and onDetach, gates view updates from the asynchronous read.
 */
package com.priralia.ui.homescreen.myprofile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.dialogs.ProfileImageDialog
import com.priralia.ui.signup.GeneralDetailsActivity
import com.priralia.ui.signup.PersonalDetailsActivity
import com.priralia.ui.signup.ProfilePictureActivity
import com.priralia.ui.signup.QuestionsActivity
import com.priralia.ui.signup.TagsActivity
import com.priralia.ui.signup.WhatDescribesMeActivity
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import de.hdodenhof.circleimageview.CircleImageView

class FragmentMyProfile : Fragment(), MyProfileListAdapter.MyProfileListener {

    /**
     * Captured when the fragment is constructed. When no user is signed in it is null, no read is
     * made, and the header views stay unfilled.
     */
    private val currUser = FirebaseAuth.getInstance().currentUser
    lateinit var userAvatar: CircleImageView
    lateinit var userName: TextView
    lateinit var userLocation: TextView
    lateinit var editButton: ImageView
    lateinit var recyclerView: RecyclerView
    /**
     * Starts empty and is overwritten on every load that reaches setUserInfoFields while attached.
     */
    var linkToAvatar: String = ""
    /**
     * Holds the last profile parsed from the database; it is assigned only when the snapshot value
     * is a map.
     */
    private lateinit var userInfo: PriraLiaUser
    /**
     * True between onAttach and onDetach; read by setUserInfoFields when the database callback
     * arrives.
     */
    private var isAttached = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_my_profile, container, false)
        userAvatar = root.findViewById(R.id.img_user_avatar)
        userName = root.findViewById(R.id.tv_profile_user_name)
        userLocation = root.findViewById(R.id.tv_user_location)
        editButton = root.findViewById(R.id.img_edit_profile_photo)
        recyclerView = root.findViewById(R.id.recyclerview_profile_list)
        // The order of this array matters: onProfileItemClick maps positions 0 to 4 to fixed
        // activities, so reordering it changes which screen each row opens.
        val profileList = resources.getStringArray(R.array.my_profile_list).asList()
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, layoutManager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)

        val adapter = MyProfileListAdapter(profileList, this)
        recyclerView.adapter = adapter

        // reload is called with no completion listener, so nothing below waits for it.
        currUser?.reload()
        editButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val imageMenu = PopupMenu(activity!!, editButton)
                // The two items added next are matched by their exact titles in the when below, so
                // the strings here and there must stay identical.
                activity!!.menuInflater.inflate(R.menu.menu_religious_status, imageMenu.menu)
                imageMenu.menu.add("View Profile Picture")
                imageMenu.menu.add("Edit Profile Picture")
                imageMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                        when (menuItem!!.title) {
                            "View Profile Picture" -> showProfilePicture()
                            "Edit Profile Picture" -> editProfilePicture()
                        }
                        // Returns true for every item, so taps on items matching neither title are
                        // consumed with no action.
                        return true
                    }
                })
                imageMenu.show()
            }
        })

        FlurryAgent.logEvent("My Profile Page View")

        return root
    }

    /**
     * linkToAvatar is only assigned in setUserInfoFields, so choosing this before the profile has
     * loaded shows the dialog with an empty link.
     */
    fun showProfilePicture() {
        ProfileImageDialog(activity!!, linkToAvatar).show()
    }

    fun editProfilePicture() {
        val intent = Intent(activity!!, ProfilePictureActivity::class.java)
        // Every activity this fragment starts gets the TAG key set to true.
        intent.putExtra(TAG, true)
        startActivity(intent)
        FlurryAgent.logEvent("Edit Profile Images")
    }

    /**
     * Uses a single-value read rather than a persistent listener. Because onResume calls it each
     * time, returning from the edit activities fetches the profile again.
     */
    private fun initUserDataListener() {
        currUser?.let {
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
                    .child(currUser.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            (dataSnapshot?.value as? HashMap<*, *>)?.let {
                                userInfo = PriraLiaUser(it)
                                setUserInfoFields(userInfo)
                            }
                        }

                        // A cancelled read is ignored, with no message or retry.
                        override fun onCancelled(databaseError: DatabaseError?) {

                        }
                    })
        }
    }

    override fun onResume() {
        super.onResume()
        initUserDataListener()
    }

    /**
     * Fills the header from a loaded profile, but only while attached. This avoids touching views
     * after onDetach when the read finishes late.
     */
    private fun setUserInfoFields(user: PriraLiaUser) {
        // The data may arrive after the fragment was detached
        if (isAttached) {
            val link = user.profilePictureImageUrl
            // A null URL is stored as an empty string so the dialog gets a non-null link.
            linkToAvatar = link ?: ""
            // While the image loads, and if loading fails, the app icon drawable is shown instead.
            Glide.with(userAvatar).load(Uri.parse(linkToAvatar))
                    .apply(RequestOptions().placeholder(R.drawable.priralia_icon_big)
                            .error(R.drawable.priralia_icon_big)).into(userAvatar)
            userName.text = "${user.firstName} ${user.lastName}"
            userLocation.text = user.location
        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle; all of its data comes from the
         * database read.
         */
        fun newInstance(): FragmentMyProfile {
            return FragmentMyProfile()
        }

        /**
         * Used as the extra key on every Intent this fragment starts.
         */
        val TAG: String = "FragmentMyProfile"
    }

    /**
     * Position must be 0 to 4, matching the first five list rows. Any other value, including a row
     * beyond the fifth, leaves intent null and the !! below throws.
     */
    override fun onProfileItemClick(position: Int) {
        var intent: Intent? = null
        when (position) {
            0 -> {intent = Intent(activity!!, GeneralDetailsActivity::class.java)}
            1 -> {intent = Intent(activity!!, PersonalDetailsActivity::class.java)}
            2 -> {intent = Intent(activity!!, TagsActivity::class.java)}
            3 -> {intent = Intent(activity!!, WhatDescribesMeActivity::class.java)}
            4 -> {intent = Intent(activity!!, QuestionsActivity::class.java)}
        }
        intent!!.putExtra(TAG, true)
        activity!!.startActivity(intent)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        isAttached = true
    }

    override fun onDetach() {
        super.onDetach()
        isAttached = false
    }

}
