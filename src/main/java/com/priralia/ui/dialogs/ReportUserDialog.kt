/*
 * Collects a free-text reason for reporting another user and writes it as a new record under the
 * reported users node in Firebase Realtime Database. On submit, the listener checks the text,
 * pushes a map holding the time, reason, reporter and reported uid, logs an analytics event, shows
 * a confirmation dialog and closes. An empty reason only shows an error on the text field.
 */
package com.priralia.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.util.DateUtils
import com.flurry.android.FlurryAgent
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class ReportUserDialog(context: Context,
                       private val loggedUserUid: String?,
                       private val reportedUserUid: String?): Dialog(context, R.style.DialogTheme) {

    /**
     * Root of the database, taken once when the dialog is built; the report path is added below it
     * on submit.
     */
    private val dataReference: DatabaseReference = FirebaseDatabase.getInstance().reference
    private lateinit var textToReport: EditText
    private lateinit var cancelBtn: Button
    private lateinit var reportUserBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_user_dialog)
        textToReport = findViewById(R.id.edit_report_user)
        cancelBtn = findViewById(R.id.btn_cancel)
        reportUserBtn = findViewById(R.id.btn_report_user)
        cancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        reportUserBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val reportText = textToReport.text.toString()
                if (isTextValid(reportText)) {
                    val report = mapOf(
                            DatabaseKeys.dateTime to DateUtils.getCurrentIsoDate(),
                            DatabaseKeys.reason to reportText,
                            DatabaseKeys.reportedBy to loggedUserUid,
                            DatabaseKeys.uid to reportedUserUid)

                    // push() creates a new child key on each submit, so repeated reports are
                    // stored side by side and do not overwrite each other. The write is not
                    // awaited, so the confirmation appears whatever its result.
                    dataReference
                            .child(DatabaseKeys.reportedUsers)
                            .push()
                            .setValue(report)

                    FlurryAgent.logEvent("Send Report User Tap")
                    SingleAlertDialog(context, R.string.reported_user_dialog_title,
                            R.string.reported_user_dialog_message).show()
                    dismiss()
                } else {
                    textToReport.error = context.resources.getString(R.string.report_user_dialog_error)
                }
            }
        })
    }

    /**
     * Only zero-length text fails; a reason made only of spaces passes.
     */
    private fun isTextValid(reportText: String?): Boolean = !TextUtils.isEmpty(reportText)

}
