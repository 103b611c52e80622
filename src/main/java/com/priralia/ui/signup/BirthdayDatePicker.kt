/*
 * Attaches itself to a text field so that lifting a finger on the field opens a date picker that
 * starts at the last picked date, or today before any pick. onDateSet stores the chosen day in the
 * shared calendar and works out the age in whole years from the current date. At 18 or more the
 * field shows the date in a form like "05 Mar 1990". A younger age clears the field and shows a
 * notice that cannot be cancelled. The calendar is updated before the age check, so the next
 * picker opens at the last choice even when that choice was rejected.
 */
package com.priralia.ui.signup

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import com.priralia.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class BirthdayDatePicker(private val editText: EditText, private val ctx: Context) : View.OnTouchListener, DatePickerDialog.OnDateSetListener {
    /**
     * Holds the last picked date and seeds each new picker with it.
     */
    private val myCalendar: Calendar = Calendar.getInstance()


    init {
        // Registering here means that creating the object is enough to wire up the field.
        editText.setOnTouchListener(this)
    }

    @SuppressLint("NewApi")
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val myFormat = "dd MMM yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        myCalendar.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, month)
        myCalendar.set(Calendar.DAY_OF_MONTH, day)

        val today = Calendar.getInstance()
        today.time = Date()

        // The year difference is lowered by one when this year's birthday is still ahead. For
        // example, if today is the 10th of the birth month and the birthday falls on the 20th, a
        // difference of 18 becomes 17 and the date is rejected.
        var age = today.get(Calendar.YEAR) - myCalendar.get(Calendar.YEAR)
        // Birthday not reached yet this year
        if (today.get(Calendar.MONTH) < myCalendar.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == myCalendar.get(Calendar.MONTH) &&
                        today.get(Calendar.DAY_OF_MONTH) < myCalendar.get(Calendar.DAY_OF_MONTH))) {
            age--
        }
        // An age of exactly 18 already passes.
        if (age >= 18) {
            editText.setText(sdf.format(myCalendar.time))
        } else {
            createAgeRestrictionDialog()
            editText.setText("")
        }
    }

    private fun createAgeRestrictionDialog() {
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.age_restriction_dialog_title).setMessage(R.string.age_restriction_dialog_body).setCancelable(false)
                .setPositiveButton("OK") { _, _ -> }

        builder.create().show()
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Only ACTION_UP opens a picker, so the down and move events of the same tap do not open
        // more dialogs.
        if (event!!.action == MotionEvent.ACTION_UP) {

            DatePickerDialog(ctx, R.style.DialogTheme, this, myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        // Returning false leaves the event unconsumed, so the EditText still handles the touch
        // itself.
        return false
    }
}
