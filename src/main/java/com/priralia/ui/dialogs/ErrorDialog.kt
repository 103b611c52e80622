/*
 * Shows a fixed error layout in the app's dialog theme, set as the content in onCreate after the
 * base alert setup.
 */
package com.priralia.ui.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle

import com.priralia.R

class ErrorDialog(context: Context?) : AlertDialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.error_dialog_layout)
    }
}
