package com.priralia.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtils {
    companion object {
        /**
         * Locale.US keeps digits Western; output stops at minutes with a literal Z.
         */
        private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)

        fun getCurrentIsoDate(): String = isoDateFormat.format(Date().time)
    }
}
