/*
 * Shows switches for message, thumbs-up and profile-view push notifications, logs each toggle to
 * Flurry, and fills the switches from the signed-in user's profile record. onCreateView binds the
 * views and then starts a one-time read of the user's profile. The read's callback builds userInfo
 * and calls setUserInfoFields. When the verify button is pressed, saveUserFields copies the switch
 * states into userInfo. The host activity type recorded in onAttach then decides whether the flow
 * moves on to ProfilePictureActivity or just closes.
 */
package com.priralia.ui.homescreen.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.data.UserDataProvider
import com.priralia.ui.signup.NotificationSettingsActivity
import com.priralia.ui.signup.ProfilePictureActivity
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.HashMap

class FragmentPushNotification : Fragment(), UserDataProvider{

    private lateinit var messageNotificationSwitch: SwitchCompat
    private lateinit var thumbUpNotificationSwitch: SwitchCompat
    private lateinit var profileViewNotificationSwitch: SwitchCompat
    /**
     * Read once when the fragment is constructed, so a later sign-in or sign-out is not seen; when
     * it is null, no profile read starts and userInfo stays uninitialized.
     */
    private val currUser = FirebaseAuth.getInstance().currentUser
    /**
     * Set only in onAttach; for any other host it stays false, which sends the verify button down
     * the close-with-animation branch.
     */
    var isNotificationSettingsActivity = false
    lateinit var verifyBtn: Button
    /**
     * Assigned only in the profile read callback, so any access before that read finishes must
     * check isInitialized first, as saveUserFields does.
     */
    internal lateinit var userInfo: PriraLiaUser

    companion object {
        fun newInstance(): FragmentPushNotification {
            return FragmentPushNotification()
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if(activity is NotificationSettingsActivity) {
            isNotificationSettingsActivity = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_push_notification, container, false)

        verifyBtn = view.findViewById(R.id.notifications_verify_btn)
        messageNotificationSwitch = view.findViewById(R.id.switch_message_notifications)
        profileViewNotificationSwitch = view.findViewById(R.id.switch_profile_view_notifications)
        thumbUpNotificationSwitch = view.findViewById(R.id.switch_thumbs_up_notifications)

        // Must run after the findViewById calls, because it calls setOnClickListener on the
        // lateinit switch fields.
        addOnClickActionAnalytics()

        //set click listener here
        verifyBtn.setOnClickListener {
            // Runs before finish so the switch states are copied into userInfo; if the profile
            // read has not completed yet, this does nothing.
            saveUserFields()

            if(isNotificationSettingsActivity){
                //profile picture activity when profile is being created
                val intent = Intent(activity, ProfilePictureActivity::class.java)
                startActivity(intent)
                activity!!.finish()
            }else{
                activity!!.finish()
                activity!!.overridePendingTransition(R.anim.exit_right, R.anim.exit_left)
            }
        }

        // Started after the switches are bound, because the callback writes to them through
        // setUserInfoFields.
        initUserDataListener()

        return view
    }

    /**
     * Click listeners fire after the switch has already flipped, so isChecked holds the new state;
     * the isChecked changes made in setUserInfoFields do not trigger them.
     */
    private fun addOnClickActionAnalytics() {
        messageNotificationSwitch.setOnClickListener {
            if(messageNotificationSwitch.isChecked){
                FlurryAgent.logEvent("Enabled Message Push Notifications")
            }else{
                FlurryAgent.logEvent("Disabled Message Push Notifications")
            }
        }
        profileViewNotificationSwitch.setOnClickListener {
            if(profileViewNotificationSwitch.isChecked){
                FlurryAgent.logEvent("Enabled Profile View Push Notifications")
            }else{
                FlurryAgent.logEvent("Disabled Profile View Push Notifications")
            }
        }
        thumbUpNotificationSwitch.setOnClickListener {
            if(thumbUpNotificationSwitch.isChecked){
                FlurryAgent.logEvent("Enabled Thumbs Up Push Notifications")
            }else{
                FlurryAgent.logEvent("Disabled Thumbs Up Push Notifications")
            }
        }
    }

    override fun saveUserFields() {
        if(this::userInfo.isInitialized){
            userInfo.pushMessageNotificationSwitchValue = messageNotificationSwitch.isChecked
            userInfo.pushThumbsUpNotificationSwitchValue = thumbUpNotificationSwitch.isChecked
            userInfo.pushProfileViewNotificationSwitchValue = profileViewNotificationSwitch.isChecked
        }
    }

    private fun initUserDataListener() {
        if(currUser != null){
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
                .child(currUser.uid)
                .addListenerForSingleValueEvent(object: ValueEventListener{
                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        // The whole profile node is taken as a map and handed to PriraLiaUser.
                        val map = dataSnapshot?.value as HashMap<String, Any>
                        userInfo = PriraLiaUser(map)
                        setUserInfoFields()
                    }

                    override fun onCancelled(databaseError: DatabaseError?) {
                    }
                })
        }
    }

    /**
     * Only turns switches off: a stored false unchecks a switch, while true or a missing value
     * leaves it in whatever state it was inflated with.
     */
    override fun setUserInfoFields() {
        userInfo.pushMessageNotificationSwitchValue?.let{
            if(it.not()){
                messageNotificationSwitch.isChecked = false
            }
        }
        userInfo.pushThumbsUpNotificationSwitchValue?.let{
            if(it.not()){
                thumbUpNotificationSwitch.isChecked = false
            }
        }
        userInfo.pushProfileViewNotificationSwitchValue?.let{
            if(it.not()){
                profileViewNotificationSwitch.isChecked = false
            }
        }
    }

}
