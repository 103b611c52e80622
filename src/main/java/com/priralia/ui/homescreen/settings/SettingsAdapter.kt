/*
 * Shows each string of a list as a row and passes row taps to an optional listener as the tapped
 * position.
 */
package com.priralia.ui.homescreen.settings

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.priralia.R

class SettingsAdapter(private  val settingsList: List<String>?, private val listener: SettingsAdapter.SettingsListener?): RecyclerView.Adapter<SettingsAdapter.SettingsHolder>(){
    interface SettingsListener{
        fun onSettingsClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.settings_list_item, parent, false)
        return SettingsHolder(itemView)
    }

    override fun onBindViewHolder(holder: SettingsHolder, position: Int) {
        holder.settingName.setText(settingsList!![position])
    }


    override fun getItemCount(): Int {
        // A null list counts as zero items, so onBindViewHolder, which dereferences the list, is
        // never asked for a row.
        return settingsList?.size ?: 0
    }



    inner class SettingsHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val onClickListener = object : View.OnClickListener{
            override fun onClick(view: View?) {
                // adapterPosition is read at tap time, so it reflects moves made since binding.
                // Taps are dropped when no listener was given.
                listener?.onSettingsClick(adapterPosition)
            }

        }

        val settingName: TextView = itemView.findViewById(R.id.setting_name)
        val settingLayout: RelativeLayout =itemView.findViewById(R.id.setting_name_ll)

        init {
            // The click listener is set on the row layout, not the text view, once per holder
            // rather than on every bind.
            settingLayout.setOnClickListener(onClickListener)
        }
    }
}
