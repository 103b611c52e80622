/*
 * Callbacks for like, save and delete actions on a row, by position.
 */
package com.priralia.ui.homescreen

interface SwipeActions {
    fun onLikeClicked(position: Int)
    fun onSaveClicked(position: Int)
    fun onDeleteClicked(position: Int)
}
