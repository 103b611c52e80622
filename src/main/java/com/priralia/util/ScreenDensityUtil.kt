/*
 * Records the default display's pixel size once, when constructed, together with the density
 * scale. With a density of 2.0, 1 dp is 2 px. Later rotation is not reflected.
 */
package com.priralia.util

import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.WindowManager

class ScreenDensityUtil(c: Context) {
    private val windowManager: WindowManager = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val size: Point = Point()
    private val display: Display = windowManager.defaultDisplay
    val screenDensity: Float = c.resources.displayMetrics.density

    init {
        display.getSize(size)
    }

    fun getDisplayWidth(): Int = size.x

    fun getDisplayHeight(): Int = size.y
}
