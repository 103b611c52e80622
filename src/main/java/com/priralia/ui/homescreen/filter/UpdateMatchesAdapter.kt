/*
 * Declares a single no-argument callback, onUpdateMatches, for implementers to handle.
 */
package com.priralia.ui.homescreen.filter

interface UpdateMatchesAdapter {
    fun onUpdateMatches()
}
