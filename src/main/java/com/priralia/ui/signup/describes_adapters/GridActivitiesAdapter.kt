/*
 * Grid adapter that shows activity images by drawable resource id and lets the user toggle them in
 * and out of the caller's selectedActivities list, up to 7. count starts at that list's size. Each
 * ViewHolder's click listener updates the list, the count and the highlight, then reports the
 * count to the listener. getView rebinds recycled rows from the shared list, so selection survives
 * scrolling. The listener is called with !!, so it has to be set before the first tap.
 */
package com.priralia.ui.signup.describes_adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import com.priralia.R
import java.util.concurrent.atomic.AtomicInteger

class GridActivitiesAdapter(private val context: Context, private val activities: List<Int>,
                            private val selectedActivities: MutableList<Int>) : BaseAdapter() {
    /**
     * Seeded from the preselected items: with 3 already chosen, count is 3 and 4 more taps can
     * select.
     */
    private val count = AtomicInteger(selectedActivities.size)
    private var characterCountListener: CharacterCountListener? = null

    fun setOnCharacterCountListener(listener: CharacterCountListener) {
        characterCountListener = listener
    }

    override fun getCount(): Int {
        return activities.size
    }

    override fun getItem(position: Int): Any? {
        return activities[position]
    }

    override fun getItemId(position: Int): Long {
        // The resource id itself doubles as the stable item id.
        return activities[position].toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var row = convertView
        val vh: ViewHolder
        if (row == null) {
            row = layoutInflater.inflate(R.layout.activity_item, null, false)
            vh = ViewHolder(row)
            row.setTag(vh)
        } else {
            vh = row.getTag() as ViewHolder
        }
        vh.imgActivity.setImageResource(activities[position])
        // The tag records which resource a recycled holder now shows, so the click handler adds or
        // removes the right value.
        vh.imgActivity.tag = activities[position]
        // Recomputed from the shared list because a recycled holder still carries the previous
        // row's state.
        vh.isSelected = selectedActivities.contains(activities[position])
        if (vh.isSelected) {
            setItemSelected(vh)
        } else {
            setItemUnselected(vh)
        }
        return row!!
    }

    fun setItemSelected(vh: ViewHolder) {
        vh.llBackground.setBackgroundDrawable(context.resources.getDrawable(R.drawable.activity_item_selected))
        vh.imgActivity.alpha = 1.0F
    }

    fun setItemUnselected(vh: ViewHolder) {
        vh.llBackground.setBackgroundDrawable(context.resources.getDrawable(R.drawable.activity_item_unselected))
        vh.imgActivity.alpha = 0.5F
    }

    interface CharacterCountListener {
        fun onCharactersCountChanged(count: Int)
    }

    inner class ViewHolder(view: View) {
        lateinit var imgActivity: ImageView
        var llBackground: LinearLayout
        var isSelected = false

        private val checkedListener = View.OnClickListener {
            // Deselecting is always allowed because count never drops below 0. Selecting stops at
            // 7: with count 7, tapping an unselected item changes nothing but still reports 7.
            if (isSelected && count.get() >= 0) {
                setItemUnselected(this@ViewHolder)
                // The Int tag matches remove(element), so this removes that value rather than an
                // index.
                selectedActivities.remove(imgActivity.tag as Int)
                count.getAndDecrement()
                isSelected = false
            } else if (!isSelected && count.get() < 7) {
                setItemSelected(this@ViewHolder)
                selectedActivities.add(imgActivity.tag as Int)
                count.getAndIncrement()
                isSelected = true
            }
            // Fires after every tap, including taps rejected by the cap.
            characterCountListener!!.onCharactersCountChanged(count.get())
        }
        
        init {
            imgActivity = view.findViewById(R.id.img_activity)
            llBackground = view.findViewById(R.id.ll_activity)
            llBackground.setOnClickListener(checkedListener)
        }
    }
}
