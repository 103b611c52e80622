/*
 * Lets the user choose exactly seven pictures that describe them, starting from the choice saved
 * in their profile. When the view is built, the signed-in user's profile is read once from the
 * Firebase database. The stored picture names are turned back into drawable ids, and those ids
 * seed a GridActivitiesAdapter. The adapter reports selection counts through
 * onCharactersCountChanged, which enables the register button only at seven. A click with seven
 * selected writes the picture names onto userInfo in memory. It then either finishes the screen,
 * when opened from the profile, or moves on to QuestionsActivity. userInfo is assigned before the
 * click handler exists, so the handler never sees it uninitialised.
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
import com.priralia.ui.signup.describes_adapters.GridActivitiesAdapter
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FragmentActivities : Fragment(), GridActivitiesAdapter.CharacterCountListener {

    private lateinit var characterCount: TextView
    private lateinit var registerCharacters: Button
    private var isStartedFromMyprofile = false
    private lateinit var userInfo: PriraLiaUser

    /**
     * Maps each drawable id to the name stored in the profile, with 32 entries. mapOf keeps
     * insertion order, so the grid shows pictures in the order listed here.
     */
    private val imageMap: Map<Int, String> = mapOf(
            R.drawable.apple to "apple",
            R.drawable.instagram to "instagram",
            R.drawable.dog to "dog",
            R.drawable.dumbbell to "dumbbell",
            R.drawable.multimedia to "multimedia",
            R.drawable.football to "football",
            R.drawable.american_football to "americanFootball",
            R.drawable.android to "android",
            R.drawable.beach to "beach",
            R.drawable.broccoli to "broccoli",
            R.drawable.broom to "broom",
            R.drawable.business to "business",
            R.drawable.cat to "cat",
            R.drawable.chicken_leg to "chickenLeg",
            R.drawable.facebook to "fb",
            R.drawable.hamburger to "hamburger",
            R.drawable.park to "park",
            R.drawable.people to "people",
            R.drawable.pizza to "pizza",
            R.drawable.present to "present",
            R.drawable.reading to "reading",
            R.drawable.rice to "rice",
            R.drawable.rocket to "rocket",
            R.drawable.snowman to "snowman",
            R.drawable.sports to "sports",
            R.drawable.student_hat to "studentHat",
            R.drawable.sun to "sun",
            R.drawable.television to "television",
            R.drawable.tool to "tool",
            R.drawable.transport to "transport",
            R.drawable.travel to "travel",
            R.drawable.twitter to "twitter"
    )

    /**
     * Grid contents in the same order as imageMap.
     */
    private val images = imageMap.keys.toList()

    /**
     * Read once when the fragment is created. Without a signed-in user, nothing is loaded and the
     * button never gets a click handler.
     */
    private val currUser = FirebaseAuth.getInstance().currentUser

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {



        val view = inflater.inflate(R.layout.fragment_what_describes_activities, container, false)



        val gridActivities = view.findViewById(R.id.grid_activities) as GridView

        characterCount = view.findViewById(R.id.character_count)
        // Shows a count of 0 until the saved selection arrives.
        characterCount.text = String.format(getString(R.string.cont_of_selected_items_7), 0)

        registerCharacters = view.findViewById(R.id.register_characters)

        val intent = activity!!.intent

        // The extra keyed by FragmentMyProfile.TAG marks a launch from the profile screen, which
        // changes where the register button leads.
        isStartedFromMyprofile = intent!!.getBooleanExtra(FragmentMyProfile.TAG, false)


        // A single read is enough; later database changes are not reflected on this screen.
        if (currUser != null) {
            FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
                    .child(currUser.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            // Read the user's profile and fill the grid with the saved selection.
                            // Nothing is done once the screen has gone, or without a profile node.
                            if (!isAdded) return
                            // The profile is expected as a map of field names to values, which
                            // PriraLiaUser builds from.
                            val userMap = dataSnapshot?.value as HashMap<String, Any>? ?: return
                            userInfo = PriraLiaUser(userMap)


                            // A profile with no saved pictures starts with an empty selection.
                            val gridActItems = userInfo.representsImageDescriptions?.toMutableList() ?: mutableListOf()

                            // Stored names not found in imageMap are left out.
                            val gridDataSet: MutableList<Int> = gridActItems.map { getImageKey(it) }.filter { it != -1 }.toMutableList()
                            // The same list object goes to the adapter and to
                            // createGridAdapterListener, which reads its size at click time.
                            val gridActivitiesAdapter = GridActivitiesAdapter(activity!!, images.toList(), gridDataSet)
                            gridActivities.adapter = gridActivitiesAdapter
                            createGridAdapterListener(gridActivitiesAdapter, gridDataSet)
                        }

                        override fun onCancelled(databaseError: DatabaseError?) {
                        }
                    })
        }

        return view
    }

    /**
     * Reverse lookup by value: a linear scan of the 32 entries that returns the first matching id.
     */
    private fun getImageKey(imageName: String): Int {
        val mapEntry = imageMap.entries.find { imageName == it.value }
        // Returns -1 for unknown names, which the caller leaves out of the selection.
        return mapEntry?.key ?: -1
    }

    /**
     * Sets the counter and the button state from the saved selection, then installs the click
     * handler.
     */
    private fun createGridAdapterListener(gridAdapter: GridActivitiesAdapter, selected: MutableList<Int>) {
        gridAdapter.setOnCharacterCountListener(this)
        characterCount.text = String.format(getString(R.string.cont_of_selected_items_7), selected.size)

        // Exactly seven saved items start the button enabled; any other count leaves it as the
        // layout set it.
        if (selected.size == COUNT) {
            registerCharacters.isEnabled = true
            registerCharacters.setBackgroundResource(R.drawable.orangebtn)

        }

        registerCharacters.setOnClickListener {
            val questionsIntent: Intent
            // The size is checked again at click time, so a click with any other count does
            // nothing.
            if (selected.size == COUNT) {

                questionsIntent = Intent(activity, QuestionsActivity::class.java)

                // store the selected activities on the user info
                val selectedActivities = selected.mapNotNull { imageMap[it] }
                userInfo.representsImageDescriptions = selectedActivities

                // From the profile screen the activity simply closes and returns there. On the
                // sign-up path the questions screen opens and this activity is finished, so Back
                // does not return to it.
                if (isStartedFromMyprofile) {
                    activity!!.finish()
                } else {
                    startActivity(questionsIntent)
                    activity!!.finish()
                    // The analytics event is logged only on the sign-up path.
                    FlurryAgent.logEvent("Represents Collectiong View Completed")

                }


            }
        }


    }

    /**
     * Called by the adapter whenever the selection size changes. Any count other than seven, above
     * or below, disables the button and greys it out.
     */
    override fun onCharactersCountChanged(count: Int) {
        if (count == COUNT) {
            registerCharacters.isEnabled = true
            registerCharacters.setBackgroundResource(R.drawable.orangebtn)
        } else {
            registerCharacters.isEnabled = false
            registerCharacters.setBackgroundResource(R.drawable.greybtn)
        }

        characterCount.text = String.format(getString(R.string.cont_of_selected_items_7), count.toString())
    }

    companion object {
        /**
         * The exact number of pictures required both to enable the button and to accept a click.
         */
        private var COUNT = 7
    }
}
