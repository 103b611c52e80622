/*
 * Snackbar helpers on View. The resource-id overloads look up their strings through the view's
 * context, and every overload ends in the four-argument string version.
 */
package com.priralia.util

import android.support.design.widget.Snackbar
import android.view.View

fun View.showSnackbar(msgId: Int, length: Int) {
    showSnackbar(context.getString(msgId), length)
}

fun View.showSnackbar(msg: String, length: Int) {
    showSnackbar(msg, length, null) {}
}

fun View.showSnackbar(msgId: Int, length: Int, actionMessageId: Int, action: (View) -> Unit) {
    showSnackbar(context.getString(msgId), length, context.getString(actionMessageId), action)
}

fun View.showSnackbar(msg: String, length: Int, actionMessage: CharSequence?, action: (View) -> Unit) {
    val snack = Snackbar.make(this, msg, length)
    // A null action text shows a plain Snackbar and ignores the lambda. The two-argument overload
    // relies on this.
    if (actionMessage != null) {
        snack.setAction(actionMessage) {
            // The action receives the anchor view, not the Snackbar's button.
            action(this)
        }
    }
    snack.show()
}
