/*
 * Callback reporting that block was clicked for an item position.
 */
package com.priralia.ui.chat

interface SwipeMessageAction {
    fun onBlockedClicked(position: Int)
}
