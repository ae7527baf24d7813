// Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker), which no registry here serves:
// a date dialog with spinners that hands year, month (from 0) and day to its callback.
package com.tsongkha.spinnerdatepicker

import android.app.DatePickerDialog
import android.content.Context

class SpinnerDatePickerDialogBuilder {
    private lateinit var context: Context
    private var callback: DatePickerDialog.OnDateSetListener? = null
    private var year = 1980
    private var month = 0
    private var day = 1

    fun context(context: Context) = apply { this.context = context }

    fun callback(callback: DatePickerDialog.OnDateSetListener) = apply { this.callback = callback }

    fun defaultDate(year: Int, monthIndexedFromZero: Int, day: Int) = apply {
        this.year = year
        this.month = monthIndexedFromZero
        this.day = day
    }

    // The Holo dialog theme gives the picker its spinners.
    @Suppress("DEPRECATION")
    fun build(): DatePickerDialog = DatePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog, callback, year, month, day)
            .apply { datePicker.calendarViewShown = false }
}
