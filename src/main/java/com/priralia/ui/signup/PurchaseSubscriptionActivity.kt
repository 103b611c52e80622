package com.priralia.ui.signup

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.priralia.R
import com.priralia.ui.homescreen.settings.FragmentSubscription

/**
 * Last sign-up step: the subscription offer. FragmentSubscription shows its congratulations banner
 * here and handles purchase, "continue free" and the terms and privacy links itself.
 */
class PurchaseSubscriptionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)

        supportFragmentManager
                .beginTransaction()
                .add(R.id.host_container, FragmentSubscription.newInstance())
                .commit()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTextView = findViewById<TextView>(R.id.toolbar_title)
        supportActionBar!!.setTitle("")
        toolbarTextView.setText(R.string.subscription_title)
    }
}
