/*
 * Tests whether an entire string matches Android's email address pattern.
 */
package com.priralia.util

import android.util.Patterns

object VerifierUtils {
    fun isEmailAddressValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
