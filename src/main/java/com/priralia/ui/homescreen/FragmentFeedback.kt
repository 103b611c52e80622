/*
 * A feedback form with four free-text answers and a send button. Each field's text watcher
 * switches the button background depending on whether all four answers hold non-blank text.
 * Tapping send pushes the answers, the current ISO date and the signed-in user's uid as a new
 * entry under the feedback node. It then shows a confirmation dialog, clears the fields and logs
 * an analytics event. Separately, a one-time read of the user's profile fills userInfo.
 */
package com.priralia.ui.homescreen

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

class FragmentFeedback : Fragment() {

    companion object {
        /**
         * Creates a new instance of this fragment.
         */
        fun newInstance() = FragmentFeedback()
    }

    lateinit var sendBtn: Button

    lateinit var doYouLikePriraliaEdt: EditText
    lateinit var whereYouHeardAboutEdt: EditText
    lateinit var willYouRecommendEdt: EditText
    lateinit var anythingMoreEdt: EditText

    private var userInfo: PriraLiaUser? = null

    /**
     * Read once, when the fragment object is constructed. With nobody signed in it stays null, so
     * the uid sent is null and the profile read is skipped.
     */
    private val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    /**
     * Root of the default database; each feedback entry is written under a child of it.
     */
    private val databaseReference = FirebaseDatabase.getInstance().reference

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)

        sendBtn = view.findViewById(R.id.send_btn)
        doYouLikePriraliaEdt = view.findViewById(R.id.edt_do_you_like_priralia)
        whereYouHeardAboutEdt = view.findViewById(R.id.edt_where_you_heard_about)
        willYouRecommendEdt = view.findViewById(R.id.edt_will_you_recommend)
        anythingMoreEdt = view.findViewById(R.id.edt_anything_more)

        // The watchers react only to later edits, so the button keeps its layout background until
        // the first change.
        addEditTextChangeListener(doYouLikePriraliaEdt)
        addEditTextChangeListener(whereYouHeardAboutEdt)
        addEditTextChangeListener(willYouRecommendEdt)
        addEditTextChangeListener(anythingMoreEdt)

        // Runs again on every view creation, each time doing a fresh one-time read.
        initUserDataListener()

        sendBtn.setOnClickListener {
            // Fields are read as they stand, without calling validateTextFields, so empty answers
            // are sent as empty strings.
            val map = mapOf(
                    DatabaseKeys.dateTime to DateUtils.getCurrentIsoDate(),
                    DatabaseKeys.uid to currUser?.uid,
                    DatabaseKeys.hear to whereYouHeardAboutEdt.text.toString(),
                    DatabaseKeys.like to doYouLikePriraliaEdt.text.toString(),
                    DatabaseKeys.other to anythingMoreEdt.text.toString(),
                    DatabaseKeys.recommend to willYouRecommendEdt.text.toString()
            )

            // push() makes a child with a new unique key, so submissions never overwrite each
            // other. No completion listener is attached, so the dialog below shows right after the
            // call.
            databaseReference.child(DatabaseKeys.feedback).push().setValue(map)

            // The fragment must be attached to an activity when the button is tapped.
            SingleAlertDialog(activity!!, R.string.sent_feedback_dialog_title, R.string.sent_feedback_dialog_message).show()

            // Each clear fires that field's watcher, so the button returns to the unselected
            // background.
            doYouLikePriraliaEdt.text.clear()
            whereYouHeardAboutEdt.text.clear()
            willYouRecommendEdt.text.clear()
            anythingMoreEdt.text.clear()

            FlurryAgent.logEvent("Send Feedback Tap")
        }

        return view
    }

    /**
     * The listener gets one snapshot and is then removed; the result only lands in userInfo.
     */
    private fun initUserDataListener() {
        currUser?.let {
            FirebaseDatabase.getInstance().reference
                    .child(DatabaseKeys.userProfiles).child(it.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            val map = dataSnapshot?.value as HashMap<String, Any>
                            // PriraLiaUser is built straight from the raw profile map.
                            userInfo = PriraLiaUser(map)
                        }

                        override fun onCancelled(error: DatabaseError?) {}
                    })
        }
    }

    /**
     * True only when all four fields contain a non-whitespace character. For example, three filled
     * answers and one holding only spaces give false.
     */
    private fun validateTextFields(): Boolean {
        return !(doYouLikePriraliaEdt.text.isBlank() || whereYouHeardAboutEdt.text.isBlank()
                || willYouRecommendEdt.text.isBlank() || anythingMoreEdt.text.isBlank())
    }

    // Only changes the send button's look; it stays clickable either way
    private fun disableConfirmButton() {
        if (!validateTextFields()) {
            sendBtn.setBackgroundResource(R.drawable.round_btn_without_tick_unselected)
        } else {
            sendBtn.setBackgroundResource(R.drawable.round_btn_without_tick_selected)
        }
    }

    private fun addEditTextChangeListener(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {

            // Runs after every change, including the clears done after sending.
            override fun afterTextChanged(s: Editable) {
                disableConfirmButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}
