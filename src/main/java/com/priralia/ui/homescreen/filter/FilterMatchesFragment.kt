/*
 * Builds a filter screen with three expandable groups of selectable options (sect, ethnicity,
 * country) and an age range bar, backed by the "com.priralia" preferences. Each onResume rebuilds
 * the option lists from string resources and device locales, marks the saved choices and restores
 * the range pins. The update button saves the selections and ages, then calls both callbacks given
 * to newInstance. Reset clears selections and pins in memory only. onCreateView must run before
 * onResume, because it sets the preferences and views that onResume uses; the adapter exists only
 * after onResume.
 */
package com.priralia.ui.homescreen.filter

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.appyvet.materialrangebar.RangeBar
import com.priralia.R
import java.util.Locale

/**
 * Filter screen whose choices live in the "com.priralia" preferences. Nothing is written until the
 * update button is pressed.
 */
class FilterMatchesFragment : Fragment() {

    private lateinit var expandableListView: ExpandableListView
    private var titles: MutableList<String> = arrayListOf()
    /**
     * Keyed by the SECT, ETHNICITY and LOCATION constants; initializeMap refills it and the
     * adapter receives this same map, so selection changes made through the adapter show up here.
     */
    private var map: HashMap<String, List<ChildObject>> = hashMapOf()
    private lateinit var closeFilters: ImageView
    private lateinit var updateBtn: Button
    private lateinit var ageRange: RangeBar

    private lateinit var sharedPrefs: SharedPreferences

    private lateinit var adapter: ExpandableFilterAdapter
    private var updateFilter: UpdateFilter? = null
    private var updateMatchesAdapter: UpdateMatchesAdapter? = null

    /**
     * Range bar pin values held as strings; loaded in onResume, changed by the range listener and
     * saved by the update button.
     */
    private var minAge = ""
    private var maxAge = ""
    private lateinit var resetFilters: TextView

    private fun setUpdateFilter(updateFilter: UpdateFilter?) {
        this.updateFilter = updateFilter
    }

    private fun setUpdateMatchesAdapter(updateMatchesAdapter: UpdateMatchesAdapter?) {
        this.updateMatchesAdapter = updateMatchesAdapter
    }

    /**
     * The order of titles sets the group positions used by the group click listener and the
     * adapter.
     */
    init {
        titles.add(SECT)
        titles.add(ETHNICITY)
        titles.add(LOCATION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.filter_layout, container, false)

        expandableListView = view.findViewById(R.id.expandableListView)
        updateBtn = view.findViewById(R.id.updateBtn)
        ageRange = view.findViewById(R.id.age_range)

        sharedPrefs = activity!!.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)
        resetFilters = view.findViewById(R.id.reset_filters)

        closeFilters = view.findViewById(R.id.close_filter)
        closeFilters.setOnClickListener { updateFilter?.onFilterUpdated() }

        ageRange.setOnRangeBarChangeListener(object: RangeBar.OnRangeBarChangeListener{
            override fun onRangeChangeListener(rangeBar: RangeBar?, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String?, rightPinValue: String?) {
                minAge = leftPinValue!!
                maxAge = rightPinValue!!
            }
        })

        // Returning false lets the list do its own expand or collapse. The posted block runs after
        // that toggle, so isGroupExpanded reports the new state.
        expandableListView.setOnGroupClickListener { parent, v, groupPosition, id ->
            // Keep only the clicked group expanded once the click has been handled
            handler.post {
                if (parent.isGroupExpanded(groupPosition)) {
                    for (i in titles.indices) {
                        if (i != groupPosition) {
                            parent.collapseGroup(i)
                        }
                    }
                }
            }

            // Runs before the toggle, which is why setListViewHeight checks for a group that is
            // still collapsed.
            setListViewHeight(groupPosition)

            false
        }

        updateBtn.setOnClickListener {
            // Stores the first selected child's name, or null when none is selected; a null value
            // removes the key, so initializeMap later reads "" and matches nothing.
            sharedPrefs.edit()
                    .putString(SECT, map[SECT]?.firstOrNull { it.isSelected }?.name)
                    .apply()

            sharedPrefs.edit()
                    .putString(ETHNICITY, map[ETHNICITY]?.firstOrNull { it.isSelected }?.name)
                    .apply()

            val set = hashSetOf<String>()
            // Requires initializeMap to have filled the map, which happens in onResume.
            for (childObject in map[LOCATION]!!) {
               if (childObject.isSelected) {
                   set.add(childObject.name)
               }
            }
            sharedPrefs.edit().putStringSet(LOCATION, set).apply()

            sharedPrefs.edit().putString(AGE_MAX, maxAge).apply()
            sharedPrefs.edit().putString(AGE_MIN, minAge).apply()

            updateFilter?.onFilterUpdated()
            updateMatchesAdapter?.onUpdateMatches()
        }

        // Only in-memory selections and the range pins change; the saved preferences stay as they
        // were until the update button is pressed.
        resetFilters.setOnClickListener {
            for (childObject: ChildObject in map[SECT]!!) {
                childObject.isSelected = false
            }
            for (childObject: ChildObject in map[ETHNICITY]!!) {
                childObject.isSelected = false
            }
            for (childObject: ChildObject in map[LOCATION]!!) {
                childObject.isSelected = false
            }
            adapter.notifyDataSetChanged()
            ageRange.setRangePinsByValue(ageRange.tickStart, ageRange.tickEnd)
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        initializeMap()
        // The map was just rebuilt from preferences, so any selections left unsaved when the
        // screen was last left are dropped.
        adapter = ExpandableFilterAdapter(activity!!, titles, map)
        expandableListView.setAdapter(adapter)

        minAge = sharedPrefs.getString(AGE_MIN, "")
        maxAge = sharedPrefs.getString(AGE_MAX, "")
        // An empty value means nothing was saved, so the bar's own bound is used; for example, a
        // tickStart of 18f gives "18.0", which toFloat parses back.
        if (minAge.isEmpty()) {
            minAge = ageRange.tickStart.toString()
        }
        if (maxAge.isEmpty()) {
            maxAge = ageRange.tickEnd.toString()
        }

        ageRange.setRangePinsByValue(minAge.toFloat(), maxAge.toFloat())
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment.
     */
    internal val handler = Handler()

    /**
     * Sums the measured heights of every group header, adds the children of the clicked group when
     * it is about to expand, and adds one divider between each pair of groups. For example, three
     * 50px headers with a 2px divider give 150 + 2 × 2 = 154.
     */
    fun setListViewHeight(group: Int) {

        var total = 0
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(expandableListView.width, View.MeasureSpec.EXACTLY)

        for (i in 0 until adapter.groupCount) {
            // Passing null as convertView makes the adapter inflate a new view just for measuring.
            val groupItem = adapter.getGroupView(i, false, null, expandableListView)
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            total += groupItem.measuredHeight
        }

        // The group is about to expand, so include its children in the height
        if (!expandableListView.isGroupExpanded(group)) {
            for (i in 0 until adapter.getChildrenCount(group)) {
                val listItem = adapter.getChildView(group, i, false, null, expandableListView)
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)

                total += listItem.measuredHeight
            }
        }

        val params = expandableListView.layoutParams
        var height = total + expandableListView.dividerHeight * (adapter.groupCount - 1)
        // A total below UNSPECIFIED_HEIGHT, such as 0 when nothing has a measured size, becomes
        // MIN_HEIGHT.
        if (height < UNSPECIFIED_HEIGHT)
            height = MIN_HEIGHT
        params.height = height
        expandableListView.layoutParams = params
        expandableListView.requestLayout()
    }

    /**
     * Sect and ethnicity entries are marked when they equal the single saved string. Location
     * entries are marked when they appear in the saved set, so several can be selected at once.
     */
    private fun initializeMap() {
        val sect = arrayListOf<ChildObject>()
        val ethnicity = arrayListOf<ChildObject>()
        val location = arrayListOf<ChildObject>()

        val oldSect = sharedPrefs.getString(SECT, "")
        val oldEthnicity = sharedPrefs.getString(ETHNICITY, "")
        val oldLocation = sharedPrefs.getStringSet(LOCATION, hashSetOf())


        val sectList = resources.getStringArray(R.array.religious_status_array)
        for (value: String in sectList) {
            val childObject = ChildObject()
            childObject.name = value
            if (childObject.name == oldSect) {
                childObject.isSelected = true
            }
            sect.add(childObject)
        }

        val ethnicityList = resources.getStringArray(R.array.ethnicity_array)
        for (value: String in ethnicityList) {
            val childObject = ChildObject()
            childObject.name = value
            if (childObject.name == oldEthnicity) {
                childObject.isSelected = true
            }
            ethnicity.add(childObject)
        }

        val locationList = getAllLocations()
        for (value: String in locationList) {
            val childObject = ChildObject()
            childObject.name = value
            if (oldLocation.contains(childObject.name)) {
                childObject.isSelected = true
            }
            location.add(childObject)
        }

        map[SECT] = sect
        map[ETHNICITY] = ethnicity
        map[LOCATION] = location
    }

    /**
     * Collects each available locale's country name in the default display language, drops blank
     * names from locales with no country, keeps one copy of each name, and sorts with plain String
     * ordering.
     */
    private fun getAllLocations(): ArrayList<String> {
        val locales = Locale.getAvailableLocales()
        val list: ArrayList<String> = ArrayList()

        for (loc in locales) {
            val localeName = loc.displayCountry
            if (!localeName.trim { it <= ' ' }.isEmpty()) {
                if (!list.contains(localeName)) {
                    list.add(localeName)
                }
            }
        }

        list.sort()

        return list
    }

    companion object {

        const val UNSPECIFIED_HEIGHT = 10
        const val MIN_HEIGHT = 200

        /**
         * These strings serve as preference keys, map keys and the group titles.
         */
        const val SECT = "Sect"
        const val ETHNICITY = "Ethnicity"
        const val LOCATION = "Location"
        const val AGE_MIN = "age_min"
        const val AGE_MAX = "age_max"

        /**
         * The only place the two callbacks are set; the close and update buttons call them.
         */
        fun newInstance(updateFilter: UpdateFilter, updateMatchesAdapter: UpdateMatchesAdapter?): FilterMatchesFragment {

            val frag = FilterMatchesFragment()
            frag.setUpdateFilter(updateFilter)
            frag.setUpdateMatchesAdapter(updateMatchesAdapter)
            return frag
        }
    }
}
