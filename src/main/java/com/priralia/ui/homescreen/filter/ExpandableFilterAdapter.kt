/*
 * Backs an expandable filter list whose groups are the strings in titleList and whose children are
 * the ChildObject lists stored in map under each title. Rows are inflated once and reused through
 * holders kept in each view's tag. Tapping a child's checkbox changes isSelected on the shared
 * ChildObject itself, so the caller's map holds the selections.
 */
package com.priralia.ui.homescreen.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.priralia.R
import java.util.HashMap

class ExpandableFilterAdapter(context: Context, private var titleList: List<String>, private var map: HashMap<String, List<ChildObject>>): BaseExpandableListAdapter() {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * This is -1 when no group is titled "Location", and then every group uses single selection.
     */
    private val locationPosition: Int = titleList.indexOf("Location")
    override fun getGroup(groupPosition: Int): Any {
        return titleList[groupPosition]
    }

    override fun getGroupCount(): Int {
        return titleList.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Children are looked up by the group's title, and a title missing from map gives zero
        // children.
        return map[titleList[groupPosition]]?.size ?: 0
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val holder: ViewHolderParent
        var newView = convertView

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored in the tag for reuse.
        if(newView == null) {
            newView = inflater.inflate(R.layout.expandable_title_item, parent, false)
            holder = ViewHolderParent()
            holder.titleText = newView.findViewById(R.id.exp_title_item)
            newView.tag = holder
        } else {
            holder = newView.tag as ViewHolderParent
        }
        holder.titleText?.text = titleList[groupPosition]
        return newView
    }
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val holder: ViewHolderChild
        var newView = convertView

        if(newView == null) {
            newView = inflater.inflate(R.layout.expandable_checked_item, parent, false)
            holder = ViewHolderChild(newView)
            newView.tag = holder
        } else {
            holder = newView.tag as ViewHolderChild
        }
        val childObject: ChildObject? = map[titleList[groupPosition]]?.get(childPosition)

        holder.childBox?.text = childObject?.name
        holder.childBox?.isChecked = childObject!!.isSelected

        // The "Location" group allows several selections, every other group only one
        holder.childBox?.setOnClickListener {
            if(groupPosition == locationPosition)
                multipleCheck(childObject!!)
            else
                singleCheckClickListener(groupPosition, childPosition, childObject!!)
        }
        return newView
    }
    override fun getChild(groupPosition: Int, childPosition: Int): ChildObject? {
        return map[titleList[groupPosition]]?.get(childPosition)
    }
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Example: group 2, child 3 gives id 23.
        return (groupPosition*10+childPosition).toLong()
    }
    override fun hasStableIds(): Boolean {
        // Ids are computed from positions and are not tied to the data, so they are reported as
        // unstable.
        return false
    }
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    private fun singleCheckClickListener(groupPosition: Int, childPosition: Int, childObject: ChildObject) {
        // Example: with three children and child 1 selected, tapping child 2 clears children 0 and
        // 1 and then turns child 2 on. Tapping child 2 again clears the others and turns it off,
        // which leaves none selected.
        for(i in 0..map[titleList[groupPosition]]!!.size-1) {
            if(childPosition != i)
                map[titleList[groupPosition]]?.get(i)?.isSelected = false
        }
        childObject.isSelected = !childObject.isSelected
        // A redraw is needed so that the cleared siblings' checkboxes update on screen.
        notifyDataSetChanged()
    }

    private fun multipleCheck(childObject: ChildObject) {
        // No redraw happens here, because the tapped checkbox already shows its new state and no
        // other row changes.
        childObject.isSelected = !childObject.isSelected
    }

    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        val len = titleList.size
        // Sends a collapse notification for every group except the one just expanded.
        for(i in 0..len-1) {
            if(i != groupPosition)
                onGroupCollapsed(i)
        }
    }
    inner class ViewHolderParent {
        var titleText: TextView? = null
    }
    inner class ViewHolderChild(view: View) {


        internal val childBox: CheckBox? = view.findViewById(R.id.child_checkbox)
    }
}
