/*
 * Switches home_container between six fragments, one per bottom button. Each tap builds a fresh
 * instance, so tapping the current tab reloads it. The first screen is the messages list when the
 * launch intent's NOTIFICATION_CLICK extra equals MESSAGES_FRAGMENT, and the matches list
 * otherwise. After init, the unread message count is shown through BadgeUtilsManager.
 */
package com.priralia.ui.homescreen

import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.Button
import com.priralia.BaseActivity
import com.priralia.InitUserInterface
import com.priralia.R
import com.priralia.ui.chat.FragmentMessages
import com.priralia.ui.homescreen.myprofile.FragmentMyProfile
import com.priralia.ui.homescreen.settings.FragmentSettings
import com.priralia.util.BadgeUtilsManager

/**
 * Hosts the main fragments, one tap away each in the bottom row. Opens on the messages when
 * started from BadgeUtilsManager's notification.
 */
class HomeScreenActivity : BaseActivity(), InitUserInterface {

    override fun getLayout(): Int = R.layout.activity_home_screen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUserInterface(this)

        // The matches and saved-matches tabs share one fragment class and differ only by its saved
        // flag.
        findViewById<Button>(R.id.tab_matches).setOnClickListener { showFragment(FragmentHomeScreen.newInstance(false)) }
        findViewById<Button>(R.id.tab_saved_matches).setOnClickListener { showFragment(FragmentHomeScreen.newInstance(true)) }
        findViewById<Button>(R.id.tab_messages).setOnClickListener { showFragment(FragmentMessages.newInstance()) }
        findViewById<Button>(R.id.tab_my_profile).setOnClickListener { showFragment(FragmentMyProfile.newInstance()) }
        findViewById<Button>(R.id.tab_settings).setOnClickListener { showFragment(FragmentSettings.newInstance()) }
        findViewById<Button>(R.id.tab_feedback).setOnClickListener { showFragment(FragmentFeedback.newInstance()) }

        // A recreated activity keeps the fragment it showed.
        if (savedInstanceState == null) {
            // getStringExtra is null when the extra is absent, so an ordinary launch falls through
            // to the matches list.
            if (intent.getStringExtra(NOTIFICATION_CLICK) == MESSAGES_FRAGMENT) {
                showFragment(FragmentMessages.newInstance())
            } else {
                showFragment(FragmentHomeScreen.newInstance(false))
            }
        }
    }

    override fun doAfterInit() {
        // The stored count is narrowed to Int for the notification.
        BadgeUtilsManager(this).createNotificationWithCount(userInfo.numberOfUnreadMessages.toInt())
    }

    private fun showFragment(fragment: Fragment) {
        // No back stack entry is added, so Back leaves the activity rather than returning to the
        // previous tab.
        supportFragmentManager.beginTransaction().replace(R.id.home_container, fragment).commit()
    }

    companion object {
        // The extra BadgeUtilsManager puts on its notification's intent.
        const val NOTIFICATION_CLICK = "notification_click"
        const val MESSAGES_FRAGMENT = "messages_fragment"
    }
}
