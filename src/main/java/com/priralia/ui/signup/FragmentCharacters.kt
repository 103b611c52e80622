/*
 * Lets the signed-in user pick exactly six personality descriptions from a grid, and enables the
 * continue button only at that count. onCreateView inflates the layout, loads the choices from
 * resources and reads the user's profile once from the database. When that read returns, it builds
 * the grid adapter with the stored selections and calls createGridAdapterListener, which registers
 * this fragment as the adapter's count listener, shows the starting count and sets up the button.
 * After that, each count the adapter reports through onCharactersCountChanged updates the button
 * state and the label. registerCharacters and userInfo are set only inside the profile callback,
 * so everything that uses them depends on that read having finished.
 */
package com.priralia.ui.signup

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.TextView

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.ui.signup.describes_adapters.GridCharactersAdapter
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FragmentCharacters : Fragment(), GridCharactersAdapter.CharacterCountListener {

    companion object {
        /**
         * The exact number of selections required: the code here enables the button only when the
         * count equals it, so both 5 and 7 leave it disabled.
         */
        private var COUNT: Int = 6
    }

    /**
     * Read once, when the fragment object is created; if no user is signed in then, no profile is
     * read and the grid never gets an adapter.
     */
    private val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    private lateinit var characterCount: TextView
    private var isStartedFromMyprofile: Boolean = false
    private lateinit var registerCharacters: Button
    private lateinit var characteristics: Set<String>
    private lateinit var userInfo: PriraLiaUser

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_what_describes_characters, container, false)

        val gridCharacters = view.findViewById<View>(R.id.grid_characters) as GridView
        val characterArray = resources.getStringArray(R.array.characters_array)
        // Turning the array into a set drops duplicate entries before the list is handed to the
        // adapter.
        characteristics = characterArray.toSet()

        characterCount = view.findViewById(R.id.character_count)
        // Shows zero until the profile read returns and the real count replaces it.
        characterCount.text = String.format(getString(R.string.cont_of_selected_items_6), 0)

        // Decides what the button does later: with the FragmentMyProfile.TAG extra set it only
        // closes the screen, otherwise it also opens the next screen.
        isStartedFromMyprofile = activity!!.intent!!.getBooleanExtra(FragmentMyProfile.TAG, false)

        if (currUser != null) {
            FirebaseDatabase.getInstance().reference
                .child(DatabaseKeys.userProfiles)
                .child(currUser.uid)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError?) {

                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot?) {
                        // The whole profile node is read as a key/value map and handed to
                        // PriraLiaUser.
                        val userMap: HashMap<String, Any> = dataSnapshot?.value as HashMap<String, Any>
                        userInfo = PriraLiaUser(userMap)
                        // A profile without descriptions gives an empty list, so the adapter
                        // always gets a mutable list; the same list object goes to the button's
                        // click check.
                        var selectedCharacters: MutableList<String>? = userInfo.personalityDescriptions?.toMutableList()
                        if (selectedCharacters == null) {
                            selectedCharacters = mutableListOf()
                        }
                        val gridAdapter = GridCharactersAdapter(
                            activity!!,
                            characteristics.toList(),
                            selectedCharacters
                        )
                        gridCharacters.adapter = gridAdapter

                        createGridAdapterListener(gridAdapter, selectedCharacters)
                    }
                })
        }
        return view
    }

    private fun createGridAdapterListener(
        gridAdapter: GridCharactersAdapter,
        selectedCharacters: List<String>
    ) {
        gridAdapter.setOnCharacterCountListener(this)


        characterCount.text = String.format(getString(R.string.cont_of_selected_items_6), selectedCharacters.size)
        // Runs inside the database callback, so it needs the fragment's view to still exist.
        registerCharacters = view!!.findViewById(R.id.register_characters)
        // A profile that already holds six descriptions makes the button usable straight away,
        // before any change is reported.
        if (selectedCharacters.size == COUNT) {
            registerCharacters.isEnabled = true
            registerCharacters.setBackgroundResource(R.drawable.orangebtn)
        }
        registerCharacters.setOnClickListener {
            // The click listener is attached whatever the count, so the count is checked again on
            // each click.
            if (selectedCharacters.size == COUNT) {
                // This stores the selection in the in-memory user object only.
                userInfo.personalityDescriptions = selectedCharacters

                val intent = Intent(activity, WhatDescribesMeActivity::class.java)

                // Coming from the profile screen, this only closes and returns; otherwise it opens
                // WhatDescribesMeActivity, closes this screen and logs the page event.
                if (isStartedFromMyprofile) {
                    activity!!.finish()
                } else {
                    startActivity(intent)
                    activity!!.finish()
                    FlurryAgent.logEvent("Describes Collection View Page View")
                }
            }
        }
    }

    /**
     * Needs registerCharacters, which is assigned in createGridAdapterListener after the profile
     * read.
     */
    override fun onCharactersCountChanged(count: Int) {
        if (count == COUNT) {
            registerCharacters.isEnabled = true
            registerCharacters.setBackgroundResource(R.drawable.orangebtn)
        } else {
            registerCharacters.isEnabled = false
            registerCharacters.setBackgroundResource(R.drawable.greybtn)
        }

        characterCount.text = String.format(getString(R.string.cont_of_selected_items_6), count.toString())
    }

}
