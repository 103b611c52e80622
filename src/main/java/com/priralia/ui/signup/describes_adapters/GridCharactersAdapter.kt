/*
 * Grid adapter that shows characteristic names as buttons and lets the user toggle them in and out
 * of the caller's selectedCharacters list, up to 6. count starts at the list's size. A tap updates
 * the list, the count and the button style, then reports the count to the listener. getView
 * restyles recycled rows from the shared list. Unlike the activities grid, here setItemSelected
 * and setItemUnselected also set the holder's isSelected flag.
 */
package com.priralia.ui.signup.describes_adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import com.priralia.R
import java.util.concurrent.atomic.AtomicInteger

class  GridCharactersAdapter(private val context: Context, private val characteristics: List<String>,
                              private var selectedCharacters: MutableList<String>) : BaseAdapter() {
    /**
     * With 2 characteristics preselected, count starts at 2, leaving 4 more selections.
     */
    private val count = AtomicInteger(selectedCharacters.size)
    private var characterCountListener: CharacterCountListener? = null

    fun setOnCharacterCountListener(listener: CharacterCountListener) {
        characterCountListener = listener
    }

    override fun getCount(): Int {
        return characteristics.size
    }

    override fun getItem(position: Int): Any? {
        return characteristics[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var row = convertView
        val vh: ViewHolder
        if (row == null) {
            row = layoutInflater.inflate(R.layout.grid_characters_item, null, false)
            vh = ViewHolder(row)
            row.setTag(vh)
        } else {
            vh = row.getTag() as ViewHolder
        }
        // Selection is matched by text. Two equal strings in characteristics would show the same
        // state, and selecting one adds a duplicate entry.
        vh.isSelected = selectedCharacters.contains(characteristics[position])
        vh.characterBtn.text = characteristics[position]
        if (vh.isSelected) {
            setItemSelected(vh)
        } else {
            setItemUnselected(vh)
        }
        return row!!
    }

    /**
     * The selected flag, background and text colour are set together so the button's state and
     * look stay in step.
     */
    fun setItemSelected(vh: ViewHolder) {
        vh.characterBtn.setSelected(true)
        vh.characterBtn.setBackgroundResource(R.drawable.describe_selector_btn_selected)
        vh.characterBtn.setTextColor(context.resources.getColor(R.color.colorWhite))
        vh.isSelected = true
    }

    fun setItemUnselected(vh: ViewHolder) {
        vh.characterBtn.setSelected(false)
        vh.characterBtn.setBackgroundResource(R.drawable.describe_selector_btn_unselected)
        vh.characterBtn.setTextColor(context.resources.getColor(R.color.unselected_text_color))
        vh.isSelected = false
    }

    interface CharacterCountListener {
        fun onCharactersCountChanged(count: Int)
    }

    inner class ViewHolder(view: View) {
        val characterBtn: Button = view.findViewById<View>(R.id.btnCharacter) as Button
        var isSelected = false
        
        private val checkedListener = View.OnClickListener {
            // Deselecting always succeeds. Selecting is refused once count reaches 6, so a seventh
            // tap leaves everything unchanged apart from the report below.
            if (isSelected && count.get() >= 0) {
                setItemUnselected(this@ViewHolder)
                // The button text is the item's identity. remove drops only the first equal entry
                // in the list.
                selectedCharacters.remove(characterBtn.text.toString())
                count.getAndDecrement()
            } else if (!isSelected && count.get() < 6) {
                setItemSelected(this@ViewHolder)
                selectedCharacters.add(characterBtn.text.toString())
                count.getAndIncrement()
            }
            // Reports after every tap, even when the cap blocked a change. The listener must
            // already be set.
            characterCountListener!!.onCharactersCountChanged(count.get())
        }
        
        init {
            characterBtn.setOnClickListener(checkedListener)
        }
    }



}
