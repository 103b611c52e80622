/*
 * Shows one of three confirmation dialogs for a match action, chosen by DialogTypes; each puts
 * userName into a formatted message and closes on its OK button.
 */
package com.priralia.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.priralia.R

class DialogBuilder(context: Context,
                    private val type: DialogTypes,
                    private val userName: String): Dialog(context, R.style.DialogTheme) {

    enum class DialogTypes {
        SAVED_MATCH, LIKE_MATCH, HIDE_MATCH
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each branch loads its own layout but looks up the same has_been_matched and ok ids, so
        // all three layouts have to provide both views. The chosen string resource is the format
        // pattern that receives userName.
        when (type) {
            DialogTypes.SAVED_MATCH -> {
                setContentView(R.layout.save_match_dialog)
                val dialogDescription: TextView = findViewById(R.id.has_been_matched)
                dialogDescription.text = String.format(context.getString(R.string.has_been_added), userName)
            }
            DialogTypes.LIKE_MATCH -> {
                setContentView(R.layout.like_match_dialog)
                val dialogDescription: TextView = findViewById(R.id.has_been_matched)
                dialogDescription.text = String.format(context.getString(R.string.you_send_thumbs_up), userName)
            }
            DialogTypes.HIDE_MATCH -> {
                setContentView(R.layout.hide_match_dialog)
                val dialogDescription: TextView = findViewById(R.id.has_been_matched)
                dialogDescription.text = String.format(context.getString(R.string.was_hidden_from_your_matches), userName)
            }
        }
        // Looked up after the when, so one listener serves all three types; pressing the button
        // only dismisses the dialog.
        val okBtn: Button = findViewById(R.id.ok)
        okBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
    }
}
