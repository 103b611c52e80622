/*
 * Shows one settings page, picked by an integer intent extra. doAfterInit hands off to
 * setMenuPosition, which sets the toolbar title and puts the matching fragment into the settings
 * container. The toolbar's back arrow pops the fragment back stack when it has entries and
 * otherwise finishes the activity with an exit animation.
 */
package com.priralia.ui.homescreen.settings

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.priralia.BaseActivity
import com.priralia.InitUserInterface
import com.priralia.R

class MainSettingsActivity : BaseActivity(), InitUserInterface {
    private fun setMenuPosition() {
        if (intent == null) return
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        // A missing extra defaults to 0, the subscription page. Values outside 0 to 5 match no
        // branch, so the title and container stay as they were. For example, 4 shows the terms of
        // service page.
        when (intent.getIntExtra(FragmentSettings.SETTINGS_POSITION, 0)) {
            0 -> {
                toolbarTitle.text = getString(R.string.subscription_title)
                // The active-subscription page appears only when user info exists and its
                // subscription flag is true. Null user info falls through to the plain
                // subscription page.
                if (userInfo != null && userInfo!!.hasSubscription!!)
                    showFragment(FragmentActiveSubscription.newInstance())
                else
                    showFragment(FragmentSubscription.newInstance())
            }

            1 -> {
                toolbarTitle.text = getString(R.string.notification_settings_toolbar_text)
                showFragment(FragmentPushNotification.newInstance())
            }

            2 -> {
                // Pages 2 and 3 take their title from the settings_list array, at the same index
                // as the position.
                toolbarTitle.text = resources.getStringArray(R.array.settings_list)[2]
                showFragment(FragmentHelpAndSupport.newInstance())
            }

            3 -> {
                toolbarTitle.text = resources.getStringArray(R.array.settings_list)[3]
                showFragment(FragmentPrivacyPolicy.newInstance())
            }

            4 -> {
                toolbarTitle.text = getString(R.string.term_of_service_toolbar_text)
                showFragment(FragmentTermsOfServices.newInstance())
            }

            5 -> {
                toolbarTitle.text = getString(R.string.acknowledgements)
                showFragment(FragmentAcknowlegments.newInstance())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle("")
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            // With no back stack entries the arrow leaves the activity; otherwise it only undoes
            // the latest stacked transaction.
            val count = supportFragmentManager.backStackEntryCount
            if (count == 0){
                finish()
                overridePendingTransition(R.anim.exit_right, R.anim.exit_left)
            }
            else
                supportFragmentManager.popBackStack()
        }

        setUserInterface(this)

    }

    override fun getLayout(): Int {
        return R.layout.main_settings_activity
    }

    override fun doAfterInit() {
        setMenuPosition()
    }

    private fun showFragment(fragment: Fragment){
        // Replaces whatever the container holds and adds nothing to the back stack. Committing
        // with state loss allowed lets the switch go ahead even after state was saved, though such
        // a change may not survive a recreated activity.
        supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, fragment)
                .commitAllowingStateLoss()
    }
}
