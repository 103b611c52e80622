/*
 * Hosts FragmentCharacters in the whatDescribesMeContainer view under a toolbar titled from a
 * string resource, whose back arrow just finishes the activity.
 */
package com.priralia.ui.signup

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.priralia.R
import com.google.firebase.auth.FirebaseAuth

class TagsActivity : AppCompatActivity(){
    lateinit var mAuth : FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_what_describes_me)
        mAuth = FirebaseAuth.getInstance()

            // Added only after setContentView, because the container view must exist when the
            // transaction runs.
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.whatDescribesMeContainer, FragmentCharacters())
                    .commit()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTextView = findViewById<TextView>(R.id.toolbar_title)
        // The action bar's own title is blanked so that only toolbarTextView shows text.
        supportActionBar!!.setTitle("")
        toolbarTextView.setText(R.string.tags_toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }
}
