/*
 * Shows FragmentPrivacyPolicy in the shared host layout, under a toolbar whose title comes from a
 * string resource and whose back arrow finishes the activity.
 */
package com.priralia.ui.signup

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.priralia.R
import com.priralia.ui.homescreen.settings.FragmentPrivacyPolicy

class PrivacyPolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)

        // The fragment goes into host_container of activity_host, the same layout and container
        // the other host screens use.
        supportFragmentManager
                .beginTransaction()
                .add(R.id.host_container, FragmentPrivacyPolicy.newInstance())
                .commit()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTextView = findViewById<TextView>(R.id.toolbar_title)
        // Blanking the action bar title leaves toolbar_title as the only title shown.
        supportActionBar!!.setTitle("")
        toolbarTextView.setText(R.string.privacy_policy_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}
