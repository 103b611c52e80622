/*
 * Binds a list of strings to rows inflated from settings_list_item and reports row taps by
 * position to a MyProfileListener. Each holder sets one click listener on its setting_name_ll
 * layout when it is created. That listener forwards adapterPosition, so the reported index
 * reflects the holder's current binding, not the one it was created with.
 */
package com.priralia.ui.homescreen.myprofile

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.priralia.R

class MyProfileListAdapter(private val settingsList: List<String>?, private val listener: MyProfileListener?)
    : RecyclerView.Adapter<MyProfileListAdapter.ProfileItemHolder>() {

    override fun onBindViewHolder(holder: ProfileItemHolder, position: Int) {
        // With a null list, getItemCount returns 0, so this line and its !! are only reached when
        // the list is non-null.
        holder.settingName.text = settingsList!![position]
    }

    override fun getItemCount(): Int = settingsList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileItemHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_item, parent, false)
        return ProfileItemHolder(view)
    }

    inner class ProfileItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val onClickListener = object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // adapterPosition is read at click time. If the holder has no current position it
                // is RecyclerView.NO_POSITION, and that value is passed on unchanged.
                listener?.onProfileItemClick(adapterPosition)
            }
        }

        val settingName: TextView = itemView.findViewById(R.id.setting_name)
        val settingLayout: RelativeLayout = itemView.findViewById(R.id.setting_name_ll)

        /**
         * The listener is attached once per holder rather than on every bind; rebinding only
         * changes the text.
         */
        init {
            settingLayout.setOnClickListener(onClickListener)
        }
    }

    interface MyProfileListener {
        fun onProfileItemClick(position: Int)
    }
}
