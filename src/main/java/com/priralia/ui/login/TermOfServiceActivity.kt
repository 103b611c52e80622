/*
 * Shows the terms-of-service fragment and, in the sign-up flow, lets the user accept the terms to
 * continue to GeneralDetailsActivity. When opened with a "PurchaseSubscriptionActivity" extra it
 * becomes read-only: the agree button is hidden and the back arrow just closes the screen.
 */
package com.priralia.ui.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.priralia.R
import com.priralia.ui.homescreen.settings.FragmentTermsOfServices
import com.priralia.ui.signup.GeneralDetailsActivity
import com.flurry.android.FlurryAgent

class TermOfServiceActivity : AppCompatActivity(){

    companion object {
        val TAG = "TermOfServiceActivity"
    }

    lateinit var agreeBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term_of_service)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        supportActionBar!!.title = ""
        toolbarTitle.setText(R.string.term_of_service_toolbar_text)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container_terms_of_services, FragmentTermsOfServices.newInstance())
                .commit()
        FlurryAgent.logEvent("Terms of Service Page View")
        agreeBtn = findViewById<Button>(R.id.agree_button)
        agreeBtn.setOnClickListener {
            val generaldetailsIntent = Intent(this@TermOfServiceActivity, GeneralDetailsActivity::class.java)
            // The extra's key is this activity's TAG and its value is true; finish() removes the
            // terms screen so going back does not return to it.
            generaldetailsIntent.putExtra(TAG,true)
            startActivity(generaldetailsIntent)
            finish()
        }
        // Only the presence of the key matters, not its value; without extras the agree button
        // stays visible and no back arrow is set.
        if(intent!!.extras != null){
            if(intent.extras.containsKey("PurchaseSubscriptionActivity")){
                agreeBtn.visibility = View.GONE
                toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
                toolbar.setNavigationOnClickListener {
                    finish()
                }
            }
        }
    }
}
