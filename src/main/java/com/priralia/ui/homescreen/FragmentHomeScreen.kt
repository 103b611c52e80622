package com.priralia.ui.homescreen

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.networking.firebase.PushNotificationSender
import com.priralia.ui.dialogs.DialogBuilder
import com.priralia.ui.homescreen.filter.FilterMatchesFragment
import com.priralia.ui.homescreen.filter.UpdateFilter
import com.priralia.ui.homescreen.filter.UpdateMatchesAdapter
import com.priralia.ui.homescreen.user_profile.UserProfileActivity
import com.priralia.ui.profile.MatchesController
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Lists the user's matches page by page, or, for saved matches, the saved users. Users hidden in
 * the "com.priralia" preferences (their uid is a key there) are left out.
 */
class FragmentHomeScreen : Fragment(), MatchesAdapter.OnProfileClickListener, SwipeActions,
        RecyclerScrollLoader.LoadNewMatches, UpdateFilter, UpdateMatchesAdapter {

    private val currUser = FirebaseAuth.getInstance().currentUser
    private val userProfiles = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
    private val handler = Handler(Looper.getMainLooper())

    private val matches: MutableList<PriraLiaUser?> = ArrayList()
    private lateinit var adapter: MatchesAdapter
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var filterContainer: View
    private var isSavedMatches = false
    /**
     * The signed-in user's profile, read on every resume.
     */
    private var userInfo: PriraLiaUser? = null

    /**
     * Users received from the matching server so far, hidden ones included: the start of the next
     * page.
     */
    private var offset = 0
    private var isLoading = false
    private var isLastPage = false
    /**
     * Bumped on every reload, so a page or profile requested before it is dropped.
     */
    private var request = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home_screen, container, false)
        isSavedMatches = arguments?.getBoolean(IS_SAVED_MATCHES) ?: false
        sharedPreferences = context!!.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)

        val matchesList: RecyclerView = view.findViewById(R.id.matches_list)
        matchesList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = MatchesAdapter(matches, context!!, this)
        matchesList.adapter = adapter
        ItemTouchHelper(SwipeActionsController(context!!, this, isSavedMatches)).attachToRecyclerView(matchesList)

        val filterButton: Button = view.findViewById(R.id.filter_button)
        filterContainer = view.findViewById(R.id.filter_container)
        if (isSavedMatches) {
            filterButton.visibility = View.GONE
        } else {
            matchesList.addOnScrollListener(RecyclerScrollLoader(this))
            filterButton.setOnClickListener {
                filterContainer.visibility = View.VISIBLE
                childFragmentManager.beginTransaction()
                        .replace(R.id.filter_container, FilterMatchesFragment.newInstance(this, this))
                        .commit()
            }
            loadMatches()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // A user hidden from their profile meanwhile leaves the list.
        if (matches.removeAll { it != null && sharedPreferences.contains(it.userUid) }) adapter.notifyDataSetChanged()
        currUser?.let {
            userProfiles.child(it.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    (dataSnapshot?.value as? HashMap<String, Any?>)?.let { map ->
                        userInfo = PriraLiaUser(map)
                        if (isSavedMatches && isAdded) loadSavedMatches(userInfo!!.savedMatches ?: emptyList())
                    }
                }

                override fun onCancelled(error: DatabaseError?) {
                }
            })
        }
    }

    /**
     * Asks the matching server for the page at offset off the main thread, showing the adapter's
     * loading row meanwhile.
     */
    private fun loadMatches() {
        val uid = currUser?.uid ?: return
        if (isLoading || isLastPage) return
        isLoading = true
        val thisRequest = request
        val start = offset
        adapter.addLoadingItem()
        Thread {
            val page = MatchesController(uid, start, sharedPreferences).getListOfMatchesForUser()
            handler.post {
                if (thisRequest == request) {
                    adapter.removeLoadingItem()
                    offset += page.size
                    // An empty page means the server has no more matches.
                    isLastPage = page.isEmpty()
                    matches.addAll(page.filter { !sharedPreferences.contains(it.userUid) })
                    adapter.notifyDataSetChanged()
                    isLoading = false
                }
            }
        }.start()
    }

    /**
     * Reads each saved user's profile once and lists it as it arrives.
     */
    private fun loadSavedMatches(savedMatches: List<String>) {
        val thisRequest = ++request
        matches.clear()
        adapter.notifyDataSetChanged()
        for (uid in savedMatches) {
            if (sharedPreferences.contains(uid)) continue
            userProfiles.child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    (dataSnapshot?.value as? HashMap<String, Any?>)?.let {
                        if (thisRequest != request) return
                        matches.add(PriraLiaUser(it, uid))
                        adapter.notifyItemInserted(matches.size - 1)
                    }
                }

                override fun onCancelled(error: DatabaseError?) {
                }
            })
        }
    }

    /**
     * The scroll loader's offset counts rows, loading row included, and leaves out hidden users, so
     * the page start kept here is used instead.
     */
    override fun onLoadNewMatches(offset: Int) {
        // Not from inside the scroll callback: the adapter changes. A scroll seen while a page
        // loads asks for nothing, else the post could start the next page once this one is in.
        if (!isLoading) handler.post { loadMatches() }
    }

    override fun onProfileClick(itemPosition: Int) {
        val user = matches.getOrNull(itemPosition) ?: return
        val intent = Intent(activity, UserProfileActivity::class.java)
        intent.putExtra(USER, user)
        intent.putExtra(USER_ID, user.userUid)
        startActivity(intent)
    }

    override fun onLikeClicked(position: Int) {
        val user = matches.getOrNull(position) ?: return
        adapter.notifyItemChanged(position)
        DialogBuilder(context!!, DialogBuilder.DialogTypes.LIKE_MATCH, "${user.firstName} ${user.lastName}").show()
        FlurryAgent.logEvent("Like Match - Swipe")

        val deviceId = user.userUniqueDeviceID
        // As on a user's profile: a push only to a stored device token with thumbs-up
        // notifications on.
        if (deviceId != null && user.pushThumbsUpNotificationSwitchValue == true) {
            PushNotificationSender(context!!, deviceId,
                    userInfo?.firstName + " " + userInfo?.lastName +
                            " has liked your profile. Tap to open PriraLia").execute("")
            FlurryAgent.logEvent("TRUE Thumbs Up Push Notification")
        } else {
            FlurryAgent.logEvent("FALSE Thumbs Up Push Notification")
        }
    }

    override fun onSaveClicked(position: Int) {
        val user = matches.getOrNull(position) ?: return
        adapter.notifyItemChanged(position)
        userInfo?.addUserToSavedMatches(user.userUid!!)
        DialogBuilder(context!!, DialogBuilder.DialogTypes.SAVED_MATCH, "${user.firstName} ${user.lastName}").show()
        FlurryAgent.logEvent("Save Match - Swipe")
    }

    override fun onDeleteClicked(position: Int) {
        val user = matches.getOrNull(position) ?: return
        adapter.removeUserFromList(position)
        if (isSavedMatches) {
            userInfo?.deleteUserFromSavedMatches(user.userUid!!)
            FlurryAgent.logEvent("Delete Saved Match - Swipe")
        } else {
            sharedPreferences.edit().putString(user.userUid, "true").apply()
            DialogBuilder(context!!, DialogBuilder.DialogTypes.HIDE_MATCH, "${user.firstName} ${user.lastName}").show()
            FlurryAgent.logEvent("Hide Match - Swipe")
        }
    }

    override fun onFilterUpdated() {
        filterContainer.visibility = View.GONE
        childFragmentManager.findFragmentById(R.id.filter_container)?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    override fun onUpdateMatches() {
        request++
        offset = 0
        isLoading = false
        isLastPage = false
        matches.clear()
        adapter.notifyDataSetChanged()
        loadMatches()
    }

    companion object {
        // Extra keys of the user shown by UserProfileActivity.
        const val USER = "USER"
        const val USER_ID = "USER_ID"
        private const val IS_SAVED_MATCHES = "IS_SAVED_MATCHES"

        fun newInstance(isSavedMatches: Boolean): FragmentHomeScreen {
            val fragment = FragmentHomeScreen()
            fragment.arguments = Bundle().apply { putBoolean(IS_SAVED_MATCHES, isSavedMatches) }
            return fragment
        }
    }
}
