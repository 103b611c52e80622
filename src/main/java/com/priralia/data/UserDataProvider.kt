package com.priralia.data

/**
 * A screen that shows profile fields and saves them back.
 */
interface UserDataProvider {
    // Writes the screen's fields to the profile.
    fun saveUserFields()

    // Fills the screen's fields from the loaded profile.
    fun setUserInfoFields()
}
