/*
 * Shows the settings screen: a vertical list of labels from a string-array resource, plus logout
 * and account-deletion actions that each ask for yes/no confirmation first. List taps come back
 * from SettingsAdapter through SettingsListener and open MainSettingsActivity, passing the tapped
 * row's position. Logout signs out of FirebaseAuth, then starts MainActivity and finishes the host
 * activity. Deletion runs as a chain: the user's profile node is removed from the Realtime
 * Database, and only when that succeeds is the auth account deleted. Each choice logs a Flurry
 * event.
 */
package com.priralia.ui.homescreen.settings

import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.ui.login.MainActivity
import com.flurry.android.FlurryAgent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.Arrays

class FragmentSettings : Fragment(), SettingsAdapter.SettingsListener {
    private lateinit var settingsList: List<String>

    private lateinit var logout: TextView
    private lateinit var deleteAccount: TextView

    companion object {
        fun newInstance(): FragmentSettings = FragmentSettings()

        /**
         * Intent extra key for the tapped row's position; MainSettingsActivity must read the
         * position under this same key.
         */
        val SETTINGS_POSITION = "settings_position"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.settings_layout, container, false);
        // The spread operator passes the resource array as varargs, so list index i is array entry
        // i, and that index is the position later sent to showSettings.
        settingsList = Arrays.asList(*resources.getStringArray(R.array.settings_list))
        val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val settingsView: RecyclerView = view.findViewById(R.id.settings_list)
        settingsView.layoutManager = linearLayoutManager
        // Divider orientation is taken from the layout manager, so the lines fall between the
        // vertically stacked rows.
        val dividerItemDecoration = DividerItemDecoration(settingsView.context, linearLayoutManager.orientation)
        settingsView.addItemDecoration(dividerItemDecoration)
        // Passing this as the listener is how row taps reach onSettingsClick.
        settingsView.adapter = SettingsAdapter(settingsList, this)
        logout = view.findViewById(R.id.logout)
        logout.setOnClickListener {
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // Sign-out happens before MainActivity starts, so the new screen already
                        // sees no current user.
                        FirebaseAuth.getInstance().signOut()
                        FlurryAgent.logEvent("YES Logout")
                        val intent = Intent(activity, MainActivity::class.java)
                        startActivity(intent)
                        // Finishing the host keeps Back from returning to the settings screen; the
                        // !! throws if the fragment has been detached before the dialog button is
                        // pressed.
                        activity!!.finish()
                    }
                })
                .setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, p1: Int) {
                        FlurryAgent.logEvent("NO Logout")
                    }
                })

            val dialog = builder.create()
            dialog.show()
        }

        deleteAccount = view.findViewById(R.id.delete_account)
        deleteAccount.setOnClickListener {
            val builder = AlertDialog.Builder(view.context)
            builder.setTitle(R.string.delete_account_title)
                .setMessage(R.string.delete_account_message)
                .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        deleteUser()
                    }
                })
                .setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, p1: Int) {
                        FlurryAgent.logEvent("NO Delete Account")
                    }
                })

            val dialog = builder.create()
            dialog.show()
        }
        return view
    }

    /**
     * Deletes the profile data first and the auth account second. If the database removal fails,
     * the chain stops with no message and no event. If the database step succeeds but the account
     * deletion fails, the profile is already gone while the account remains.
     */
    fun deleteUser() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        val database = FirebaseDatabase.getInstance()
        val reference = database.reference
        reference.child(DatabaseKeys.userProfiles)
            .child(user?.uid)
            .removeValue()
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        // The safe call skips the account step, and its listeners, when there is
                        // no current user.
                        user?.delete()?.addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(task: Task<Void>) {
                                if (task.isSuccessful) {
                                    FlurryAgent.logEvent("YES Delete Account")
                                    val intent = Intent(activity, MainActivity::class.java)
                                    startActivity(intent)
                                    activity!!.finish()
                                } else {
                                    Toast.makeText(
                                        activity!!,
                                        "This operation is sensitive and requires recent authentication. Log in again before retrying this request.",
                                        Toast.LENGTH_LONG
                                    )
                                        .show()
                                }
                            }
                        })?.addOnFailureListener(object : OnFailureListener {
                            // Runs on the same failure that sends the complete listener to its
                            // else branch, so a failed deletion both shows the toast and logs this
                            // event.
                            override fun onFailure(e: Exception) {
                                FlurryAgent.logEvent("ERROR Delete Account")
                            }
                        })
                    }
                }
            })
    }

    override fun onSettingsClick(position: Int) {
        showSettings(position)
    }

    private fun showSettings(position: Int) {
        val intent = Intent(activity, MainSettingsActivity::class.java)
        intent.putExtra(SETTINGS_POSITION, position)
        val options = ActivityOptions.makeCustomAnimation(activity, R.anim.animation_right, R.anim.animation_left)
        // The options bundle applies the right and left custom animations as the enter and exit
        // transitions for the new activity.
        activity!!.startActivity(intent, options.toBundle())
    }
}
