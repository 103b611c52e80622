/*
 * Callback the filter screen calls when it closes or saves.
 */
package com.priralia.ui.homescreen.filter

interface UpdateFilter {

    fun onFilterUpdated()
}
