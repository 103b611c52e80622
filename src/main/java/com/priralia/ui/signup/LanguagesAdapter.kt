/*
 * Supplies one button per language name to a list view. Each row's button is looked up once and
 * then kept in a ViewHolder stored in the view's tag, so recycled rows reuse it. The row count
 * follows the list size, and a null list gives zero rows.
 */
package com.priralia.ui.signup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button

import com.priralia.R

class LanguagesAdapter(private val context: Context, private val languageList: List<String>?) :
    BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView: View
        val viewHolder: ViewHolder
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.language_item, null, false)
            viewHolder = ViewHolder()
            viewHolder.languageName = itemView.findViewById<View>(R.id.languageBtn) as Button?
            itemView.tag = viewHolder
        } else {
            itemView = convertView
            // A recycled row already carries the holder that was set in its tag when it was
            // created.
            viewHolder = convertView.tag as ViewHolder
        }
        val languageBtn = viewHolder.languageName
        // The label is set on every call, since a recycled row still shows an earlier position's
        // text.
        languageBtn!!.text = languageList!![position]
        return itemView
    }

    override fun getItem(position: Int): Any? {
        // Callers cannot get a language through getItem; the name is reached only through the
        // row's button text.
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // A null list counts as zero rows, so the list view asks getView for no positions.
        return languageList?.size ?: 0
    }

    private inner class ViewHolder {
        internal var languageName: Button? = null
        internal var isSelected: Boolean = false
    }
}
