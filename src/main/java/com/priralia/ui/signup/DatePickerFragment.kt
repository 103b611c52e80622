/*
 * Offers the same birthday pick and age check as a DialogFragment. The field is supplied through
 * setParameters rather than the constructor. onCreateDialog builds the picker from the fragment's
 * own calendar, and onDateSet writes the formatted date when the age is 18 or more. Otherwise it
 * clears the field and shows the age notice. setParameters must be called before the user picks a
 * date, because onDateSet dereferences the field with !!.
 */
package com.priralia.ui.signup

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.DatePicker
import android.widget.EditText
import com.priralia.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {



    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Start the picker at the calendar's date (today until a date is set)
        val year = myCalendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, and the picker expects the same numbering.
        val month = myCalendar.get(Calendar.MONTH)
        val day = myCalendar.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(activity, R.style.DatePickerDialog, this, year, month, day)
    }

    /**
     * Target of the result; it stays null until setParameters is called.
     */
    private var editText: EditText? = null
    /**
     * Created with the fragment, so each new fragment opens at today's date.
     */
    private val myCalendar: Calendar = Calendar.getInstance()

    fun setParameters(editText: EditText) {
        this.editText = editText
    }


    /**
     * The chosen date is stored first, so the age below is measured from it.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val myFormat = "dd MMM yyyy" // mention the format you need
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        myCalendar.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, month)
        myCalendar.set(Calendar.DAY_OF_MONTH, day)

        val today = Calendar.getInstance()
        today.time = Date()

        // Whole years: the difference in years, minus one if today's month and day come before the
        // birthday's month and day.
        var age = today.get(Calendar.YEAR) - myCalendar.get(Calendar.YEAR)
        // Birthday not reached yet this year
        if (today.get(Calendar.MONTH) < myCalendar.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == myCalendar.get(Calendar.MONTH) &&
                        today.get(Calendar.DAY_OF_MONTH) < myCalendar.get(Calendar.DAY_OF_MONTH))) {
            age--
        }
        // The boundary is inclusive, so turning 18 today is accepted.
        if (age >= 18) {
            editText!!.setText(sdf.format(myCalendar.time))
        } else {
            createAgeRestrictionDialog()
            editText!!.setText("")
        }
    }

    private fun createAgeRestrictionDialog() {
        // context!! requires the fragment to still be attached when the notice is built.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.age_restriction_dialog_title).setMessage(R.string.age_restriction_dialog_body).setCancelable(false)
                .setPositiveButton("OK") { _, _ -> }

        // The OK button has an empty handler; tapping it only dismisses the dialog.
        builder.create().show()
    }





    companion object {

        val TAG = "DatePickerFragment"
    }
}
