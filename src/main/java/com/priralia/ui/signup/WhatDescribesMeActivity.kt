/*
 * Puts FragmentActivities into whatDescribesMeContainer of its own layout, unlike the hosts that
 * share activity_host. It then sets up a toolbar with a string-resource title and a back arrow
 * that only finishes the activity.
 */
package com.priralia.ui.signup

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.priralia.R

/**
 * Hosts FragmentActivities, which goes on to QuestionsActivity (or back to My Profile) itself.
 */
class WhatDescribesMeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_what_describes_me)

        // The fragment is constructed directly rather than through a newInstance factory.
        supportFragmentManager
                .beginTransaction()
                .add(R.id.whatDescribesMeContainer, FragmentActivities())
                .commit()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTextView = findViewById<TextView>(R.id.toolbar_title)
        supportActionBar!!.setTitle("")
        toolbarTextView.setText(R.string.what_describes_me_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}
