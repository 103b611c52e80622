/*
 * A one-button dialog in the DialogTheme style that shows a title and message passed as string
 * resource ids; tapping OK dismisses it.
 */
package com.priralia.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.priralia.R

class SingleAlertDialog(context: Context, private val title: Int, private val message: Int) :
    AlertDialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views exist only after setContentView, so the findViewById lookups must come after it.
        setContentView(R.layout.single_alert_dialog)

        val titleView = findViewById<TextView>(R.id.dialog_title)
        val messageView = findViewById<TextView>(R.id.dialog_message)
        val okBtn = findViewById<Button>(R.id.ok_btn)

        // setText(Int) looks the value up as a string resource id.
        titleView.setText(title)
        messageView.setText(message)

        okBtn.setOnClickListener {
            dismiss()
        }
    }
}
