package com.priralia.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateUtils {
    companion object {
        /**
         * Locale.US keeps digits Western; output is UTC and stops at minutes with a literal Z.
         */
        private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        fun getCurrentIsoDate(): String = isoDateFormat.format(Date().time)
    }
}
