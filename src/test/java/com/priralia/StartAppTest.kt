/*
 * Checks that the runtime uses the app's Application class and that MainActivity opens on its
 * form, with the sign-in button labelled Sign in.
 */
package com.priralia

import android.widget.Button
import com.priralia.ui.login.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Test

class StartAppTest : AppTest() {
    @Test
    fun appStartsOnTheSignInScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is PriraLiaApplication)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals("Sign in", main.findViewById<Button>(R.id.sign_in_btn).text.toString())
    }
}
