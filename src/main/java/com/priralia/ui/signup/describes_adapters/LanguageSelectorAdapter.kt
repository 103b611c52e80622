/*
 * Backs a ListView of language names, painting each row as selected or not by whether its name is
 * in the caller's selectedLanguages list. getView recycles rows through a ViewHolder kept in the
 * view's tag and recolors each row from that list. Tapping a row's background toggles its colors,
 * adds or removes the name in the same list, and hands that list to the registered listener. The
 * list is changed in place, so the caller sees every change.
 */
package com.priralia.ui.signup.describes_adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.priralia.R

class LanguageSelectorAdapter(private val context: Context, private val listView: ListView,
                              private val languagesList: MutableList<String>?, private val selectedLanguages: MutableList<String>)
    : BaseAdapter() {

    private var listener: LanguageSelectorListener? = null

    interface LanguageSelectorListener {
        fun onLanguagesSelected(selectedLanguages: MutableList<String>)
    }

    fun setOnLanguageSelectorListener(listener: LanguageSelectorListener) {
        this.listener = listener
    }

    /**
     * A null languagesList gives zero rows.
     */
    override fun getCount(): Int = languagesList?.size ?: 0

    override fun getItem(position: Int): Any = languagesList?.get(position) ?: throw NullPointerException()

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        if(convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.language_selected_item, parent, false)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        }
        else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // The selection comes from selectedLanguages rather than the recycled holder, so a reused
        // row never keeps the highlight of the item it showed before.
        viewHolder.isSelected = selectedLanguages.contains(languagesList?.get(position) ?: throw NullPointerException())
        viewHolder.languegeText!!.text = languagesList[position]
        if(viewHolder.isSelected) setItemSelected(viewHolder)
        else setItemUnselected(viewHolder)

        return view
    }

    private fun setItemSelected(viewHolder: ViewHolder) {
        viewHolder.isSelected = true
        viewHolder.llBackgroung.setBackgroundColor(context.resources.getColor(R.color.language_selected_color))
        viewHolder.languegeText!!.setTextColor(context.resources.getColor(R.color.colorWhite))
    }

    private fun setItemUnselected(viewHolder: ViewHolder) {
        viewHolder.isSelected = false
        viewHolder.llBackgroung.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
        viewHolder.languegeText!!.setTextColor(context.resources.getColor(R.color.language_selected_color))
    }

    inner class ViewHolder(view: View) {
        // Toggles the item's selection and reports the current selection to the listener
        val clickListener = View.OnClickListener {
            // The toggle is keyed by the row's displayed text, so it always acts on the item the
            // recycled row currently shows.
            if (isSelected) {
                setItemUnselected(this)
                selectedLanguages.remove(languegeText!!.text.toString())
            }
            else {
                setItemSelected(this)
                selectedLanguages.add(languegeText!!.text.toString())
            }
            // The listener gets the adapter's own mutable list, not a copy.
            listener?.onLanguagesSelected(selectedLanguages)
        }
        var llBackgroung: LinearLayout = view.findViewById(R.id.ll_language_item) as LinearLayout
        var languegeText: TextView? = view.findViewById(R.id.language_text) as TextView?
        var isSelected: Boolean = false

        init {
            // Set once per inflated row; recycled rows keep this listener.
            llBackgroung.setOnClickListener(clickListener)
        }
    }
}
