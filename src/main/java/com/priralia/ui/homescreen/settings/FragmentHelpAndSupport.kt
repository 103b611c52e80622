/*
 * Lets a user type a subject and a message and submit them as a help request under the
 * DatabaseKeys.help_and_support node in Firebase. Each edit in either field recolours the send
 * button: selected when both fields are non-blank, unselected otherwise. On a tap, the request is
 * stamped with the time, user id, email, platform and a random reference, then pushed as a new
 * child. A confirmation dialog then appears, both fields are cleared and a Flurry event is logged.
 * The user's profile is read once into userInfo when the view is created.
 */
package com.priralia.ui.homescreen.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.dialogs.SingleAlertDialog
import com.priralia.util.DateUtils
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.UUID

class FragmentHelpAndSupport : Fragment() {
    private lateinit var subject: EditText
    private lateinit var message: EditText
    private lateinit var sendBtn: Button
    private var userInfo: PriraLiaUser? = null
    private val databaseReference: DatabaseReference
    private val currUser: FirebaseUser?

    init {
        val firebaseAuth = FirebaseAuth.getInstance()
        // The user is captured once, at construction. If nobody is signed in, the uid and email
        // sent with each request are null.
        currUser = firebaseAuth.currentUser
        databaseReference = FirebaseDatabase.getInstance().reference
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_help_and_support, container, false)
        subject = view.findViewById<EditText>(R.id.edt_subject)
        message = view.findViewById<EditText>(R.id.edt_message)
        sendBtn = view.findViewById<Button>(R.id.send_btn)
        // The views must be assigned before these watchers are attached, because every callback
        // reads subject, message and sendBtn.
        addTextChangeListenet(subject)
        addTextChangeListenet(message)
        initUserDataListener()
        sendBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The entry is built from the fields as they stand at tap time. isClosed starts
                // false, and each tap gets a fresh random UUID as its reference.
                val entryVal = mapOf(
                        DatabaseKeys.dateTime to DateUtils.getCurrentIsoDate(),
                        DatabaseKeys.uid to currUser?.uid,
                        DatabaseKeys.help to message.text.toString(),
                        DatabaseKeys.subject to subject.text.toString(),
                        DatabaseKeys.isClosed to false,
                        DatabaseKeys.platform to "Android",
                        DatabaseKeys.email to currUser?.email,
                        DatabaseKeys.ticketReferenceID to UUID.randomUUID().toString()
                )
                // push() creates a new uniquely keyed child for every request, so repeated taps
                // add separate entries. The dialog below is shown without waiting for the write to
                // finish.
                databaseReference.child(DatabaseKeys.help_and_support).push().setValue(entryVal)
                SingleAlertDialog(activity!!, R.string.help_support_dialog_title, R.string.help_support_dialog_message).show()
                // Clearing fires afterTextChanged, which puts the send button back to its
                // unselected background.
                subject.text.clear()
                message.text.clear()
                FlurryAgent.logEvent("Send Help/Support Tap")
            }

        })
        return view
    }

    private fun addTextChangeListenet(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                disableSendButton()

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Only the background drawable changes here. For example, subject "Login" with message "   "
     * counts as blank, so the unselected drawable is used.
     */
    private fun disableSendButton() {
        if (!subject.text.isBlank() && !message.text.isBlank()) {
            sendBtn.setBackgroundResource(R.drawable.round_btn_without_tick_selected)
        } else {
            sendBtn.setBackgroundResource(R.drawable.round_btn_without_tick_unselected)
        }
    }


    /**
     * One-shot read of the user's profile into userInfo. A cancelled read, or no stored profile,
     * leaves it null.
     */
    private fun initUserDataListener() {
        if (currUser != null) {
            val userProfileRef = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(currUser.uid)
            userProfileRef.addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    val mapData = dataSnapshot?.value as HashMap<String, Any>? ?: return
                    userInfo = PriraLiaUser(mapData)
                }

                override fun onCancelled(databaseError: DatabaseError?) {

                }
            })
        }
    }

    companion object {

        fun newInstance(): FragmentHelpAndSupport {
            return FragmentHelpAndSupport()
        }
    }
}
