/*
 * Binds a nullable list of strings into rows of the settings_list_item layout, one text per row,
 * and reports taps on a row's container to an optional listener by position. Holders are inner
 * classes so that their click handler can reach the adapter's listener.
 */
package com.priralia.ui.homescreen.settings

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.priralia.R

class AcknowledgementsAdapter(private val settingsList: List<String>?, val listener: AcknowledgementsListener?) : RecyclerView.Adapter<AcknowledgementsAdapter.AcknowledgementsHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AcknowledgementsHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val convertView = layoutInflater
                .inflate(R.layout.settings_list_item, parent, false)
        return AcknowledgementsHolder(convertView)
    }

    /**
     * getItemCount reports 0 for a null list, so this bind only runs when the list exists.
     */
    override fun onBindViewHolder(holder: AcknowledgementsHolder, position: Int) {
        holder.settingName.text = settingsList!![position]
    }

    override fun getItemCount(): Int {
        return settingsList?.size ?: 0
    }

    inner class AcknowledgementsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val settingName: TextView
        val settingLayout: RelativeLayout
        /**
         * adapterPosition is read at click time, so it gives the row's current place. RecyclerView
         * returns NO_POSITION (-1) while the holder has no position.
         */
        val onClickListener = View.OnClickListener { listener?.onAcknowledgementsClick(adapterPosition) }

        init {
            settingName = itemView.findViewById<TextView>(R.id.setting_name)
            settingLayout = itemView.findViewById<RelativeLayout>(R.id.setting_name_ll)
            settingLayout.setOnClickListener(onClickListener)
        }
    }

    interface AcknowledgementsListener {
        fun onAcknowledgementsClick(position: Int)
    }

}
