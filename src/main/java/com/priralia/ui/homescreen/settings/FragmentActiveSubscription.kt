/*
 * Displays the subscription renewal price and opens an external subscriptions page when the cancel
 * button is tapped. The price and currency come from shared preferences, with built-in defaults
 * when a key is absent, and fill a format template taken from the layout's own text. After the
 * view is built, a one-shot read of the signed-in user's profile fills userInfo.
 */
package com.priralia.ui.homescreen.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FragmentActiveSubscription : Fragment() {
    private lateinit var price: TextView
    private lateinit var cancelBtn: Button
    private val currUser: FirebaseUser?
    private lateinit var userInfo: PriraLiaUser

    init {
        // The user is taken once, when the fragment object is constructed. With nobody signed in
        // it stays null and the profile read is skipped.
        currUser = FirebaseAuth.getInstance().currentUser
    }

    private fun initUserDataListener() {
        if (currUser != null) {
            val userProfileRef = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(currUser.uid)
            userProfileRef.addListenerForSingleValueEvent(object : ValueEventListener {

                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // A missing or null value becomes an empty map, so a successful read always
                    // assigns userInfo.
                    val mapData = dataSnapshot?.value as HashMap<String, Any>? ?: HashMap()
                    userInfo = PriraLiaUser(mapData)
                }

                override fun onCancelled(databaseError: DatabaseError?) {

                }
            })
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_active_subscription, container, false)
        price = view.findViewById<TextView>(R.id.price_renewal)
        // These are the defaults used when a key is missing: with no stored entries, the template
        // gets 12.99 and CA$.
        var price_two_value = 12.99
        var price_two_currency = "CA$"
        // Price and currency are kept in the "com.priralia" preferences under the DatabaseKeys
        // names.
        val sharedPreferences = context!!.getSharedPreferences("com.priralia", Context.MODE_PRIVATE)
        if (sharedPreferences.contains(DatabaseKeys.priceTwoValue)) {
            // The price is stored as text. A stored value such as "9.99" parses to 9.99, while
            // non-numeric text throws NumberFormatException here.
            price_two_value = sharedPreferences.getString(DatabaseKeys.priceTwoValue, "12.99").toDouble()
        }
        if (sharedPreferences.contains(DatabaseKeys.currencyCodePriceTwo)) {
            price_two_currency = sharedPreferences.getString(DatabaseKeys.currencyCodePriceTwo, "CA$")
        }
        // The layout text is a format template filled with the stored price and currency
        price.text = String.format(price.text.toString(), price_two_value, price_two_currency)
        cancelBtn = view.findViewById<Button>(R.id.calcel_subscription_btn)
        cancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ACTION_VIEW on an https URI lets the system choose an app that handles the link.
                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
                startActivity(i)
            }
        })
        initUserDataListener()
        return view
    }

    companion object {

        fun newInstance(): FragmentActiveSubscription {
            return FragmentActiveSubscription()
        }
    }
}
