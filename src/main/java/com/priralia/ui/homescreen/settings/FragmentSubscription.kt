/*
 * Shows a two-plan subscription screen (one month and six months) whose plan rows act as a
 * single-choice group, and starts a BillingManager purchase for the checked plan. The user's
 * profile is read once from the Firebase Realtime Database into userInfo; when it arrives,
 * setUserFields marks the plan already held and locks both rows. onAttach must run before
 * onCreateView so the congratulations banner can be hidden inside MainSettingsActivity. Outside
 * that activity, each tap on a plan row starts a timer that keeps re-reading the profile and opens
 * HomeScreenActivity once hasSubscription is true. Plan prices come from shared preferences and
 * are written into the price labels' layout text, which serves as a format template.
 */
package com.priralia.ui.homescreen.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.priralia.R
import com.priralia.billing.BillingManager
import com.priralia.billing.UpdateListener
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.login.TermOfServiceActivity
import com.priralia.ui.signup.PrivacyPolicyActivity
import com.priralia.view.CheckableLinearLayout
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class FragmentSubscription : Fragment () {

    private lateinit var purchaseSubscription: Button
    private lateinit var continueFree: Button
    private lateinit var privacyPolicy: TextView
    private lateinit var termsAndConditions: TextView

    private lateinit var checkablePrice1: CheckableLinearLayout
    private lateinit var checkablePrice2: CheckableLinearLayout

    private lateinit var priceMonth: TextView
    private lateinit var priceSixMonths: TextView

    /**
     * Captured when the fragment is constructed; if it is null, no profile read is ever issued and
     * userInfo is never assigned.
     */
    private val currUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Assigned only in the database callback, so the purchase, continue-free and polling code all
     * depend on that read having finished first.
     */
    private lateinit var userInfo: PriraLiaUser
    private lateinit var restorePurchase: Button
    private lateinit var congratulationsLayout: LinearLayout
    /**
     * Written in onAttach and read once in onCreateView, so it only takes effect if attach happens
     * before the view is built.
     */
    private var hideCongratulations: Boolean = false

    companion object {
        fun newInstance(): FragmentSubscription = FragmentSubscription()
    }

    /**
     * Reads the node at userProfiles/<uid> a single time rather than listening for changes, so
     * every refresh needs a new call.
     */
    private fun initUserDataListener() {
        if (currUser != null) {
            val refUserDetails = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles).child(currUser.uid)
            refUserDetails.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot?) {
                    // A missing node gives a null value, which becomes an empty map, so
                    // PriraLiaUser is still built with no fields rather than being skipped.
                    var map: HashMap<String, Any>? = dataSnapshot?.value as HashMap<String, Any>?
                    if (map == null) {
                        map = HashMap()
                    }
                    userInfo = PriraLiaUser(map)
                    setUserFields()
                }

                override fun onCancelled(error: DatabaseError?) {}
            })
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if (activity is MainSettingsActivity) {
            hideCongratulations = true
        }
    }

    /**
     * Acts only when hasSubscription is non-null. A matching subscriptionType checks that plan's
     * row and makes both rows unclickable. For example, "six_months_subscription" checks row 2 and
     * locks rows 1 and 2. Any other type string leaves both rows as they are.
     */
    private fun setUserFields() {
        if (userInfo.hasSubscription != null) {
            when (userInfo.subscriptionType) {
                "one_month_subscription" -> {
                    checkablePrice1.isChecked = true
                    checkablePrice2.isClickable = false
                    checkablePrice1.isClickable = false
                }
                "six_months_subscription" -> {
                    checkablePrice2.isChecked = true
                    checkablePrice1.isClickable = false
                    checkablePrice2.isClickable = false
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.fragment_subscription, container, false)

        // The callback runs after this method returns, so setUserFields can use the plan rows
        // bound further down.
        initUserDataListener()

        congratulationsLayout = view.findViewById(R.id.ll_congratulations)
        if (hideCongratulations) {
            congratulationsLayout.visibility = View.GONE
        }

        termsAndConditions = view.findViewById(R.id.terms_and_conditions)
        privacyPolicy = view.findViewById(R.id.privacy_policy)
        termsAndConditions.setOnClickListener {
            val intent = Intent(activity, TermOfServiceActivity::class.java)
            intent.putExtra("PurchaseSubscriptionActivity", "PurchaseSubscriptionActivity")
            startActivity(intent)
        }

        privacyPolicy.setOnClickListener {
            val intent = Intent(activity, PrivacyPolicyActivity::class.java)
            startActivity(intent)
        }

        checkablePrice1 = view.findViewById(R.id.checkable_price_1)
        checkablePrice2 = view.findViewById(R.id.checkable_price_2)

        priceMonth = view.findViewById(R.id.price_month)
        priceSixMonths = view.findViewById(R.id.price_six_months)

        purchaseSubscription = view.findViewById(R.id.purchase_subscription_btn)
        // Only a checked row starts a purchase, and its product id is passed to BillingManager. If
        // neither row is checked, the tap does nothing.
        purchaseSubscription.setOnClickListener {
            if (checkablePrice1.isChecked) {
                FlurryAgent.logEvent("One Month Subscription")
                BillingManager(activity!!, UpdateListener(activity!!, userInfo),
                        "one_month_subscription", false)
            } else if (checkablePrice2.isChecked) {
                FlurryAgent.logEvent("Six Month Subscription")
                BillingManager(activity!!, UpdateListener(activity!!, userInfo),
                        "six_months_subscription", false)
            }
        }

        restorePurchase = view.findViewById(R.id.restore_purchase_btn)
        restorePurchase.setOnClickListener {
            FlurryAgent.logEvent("Restore Purchase")
        }

        continueFree = view.findViewById(R.id.continue_free_btn)
        // Clears hasSubscription on the in-memory userInfo only; nothing here writes it back to
        // the database before this activity is finished.
        continueFree.setOnClickListener {
            FlurryAgent.logEvent("Free Account")
            val intent = Intent(activity, HomeScreenActivity::class.java)
            userInfo.hasSubscription = false
            startActivity(intent)
            activity!!.finish()
        }

        // Toggling this row and then unchecking row 2 keeps at most one plan checked. For example,
        // with row 2 checked, a tap checks row 1 and clears row 2. A second tap on row 1 leaves
        // neither checked, so the button goes back to the unselected drawable.
        checkablePrice1.setOnClickListener {
            checkablePrice1.toggle()
            if (activity !is MainSettingsActivity) {
                subscriptionUpdateListener()
            }

            if (checkablePrice2.isChecked) {
                checkablePrice2.toggle()
            }
            purchaseSubscription.setBackgroundDrawable(if (!checkablePrice1.isChecked && !checkablePrice2.isChecked) resources.getDrawable(R.drawable.purchase_subscription_btn) else resources.getDrawable(R.drawable.purchase_subscription_selected))
        }

        // Mirror of row 1's handler, so tapping either row leaves the same single-choice state and
        // button background.
        checkablePrice2.setOnClickListener {
            checkablePrice2.toggle()
            if (activity !is MainSettingsActivity) {
                subscriptionUpdateListener()
            }
            if (checkablePrice1.isChecked) {
                checkablePrice1.toggle()
            }
            purchaseSubscription.setBackgroundDrawable(if (!checkablePrice1.isChecked && !checkablePrice2.isChecked) resources.getDrawable(R.drawable.purchase_subscription_btn) else resources.getDrawable(R.drawable.purchase_subscription_selected))
        }
        getPrices()

        return view
    }

    // Reloads the user profile every two seconds until the subscription becomes active
    private fun subscriptionUpdateListener() {
        // Fires immediately and then every 2000 ms on the timer's own thread. Each run issues a
        // new asynchronous read, but its check sees the userInfo stored by the last read that
        // completed. Once hasSubscription is true, it opens HomeScreenActivity and cancels and
        // purges this timer.
        val timer = Timer()
        timer.schedule(object: TimerTask() {
            override fun run() {
                initUserDataListener()
                if (userInfo.hasSubscription!!) {
                    FlurryAgent.logEvent("Verify Subscription Completed")
                    val intent = Intent(activity, HomeScreenActivity::class.java)
                    startActivity(intent)
                    timer.cancel()
                    timer.purge()
                }

            }
        }, 0, 2000)
    }

    /**
     * Starts from built-in defaults (4.99 and 12.99 in CA$) and replaces each value only when its
     * key exists in the "com.priralia" preferences.
     */
    private fun getPrices() {
        val pref = context!!.getSharedPreferences(
                "com.priralia", Context.MODE_PRIVATE)


        // default values
        var priceOne = 4.99
        var priceTwo = 12.99
        var currencySignPriceOne = "CA$"
        var currencySignPriceTwo = "CA$"

        if (pref.contains(DatabaseKeys.priceOneValue)) {
            priceOne = pref.getString(DatabaseKeys.priceOneValue, "4.99").toDouble()
        }

        if (pref.contains(DatabaseKeys.priceTwoValue)) {
            priceTwo = pref.getString(DatabaseKeys.priceTwoValue, "12.99").toDouble()
        }

        if (pref.contains(DatabaseKeys.currencyCodePriceOne)) {
            currencySignPriceOne = pref.getString(DatabaseKeys.currencyCodePriceOne, "CA$")
        }
        if (pref.contains(DatabaseKeys.currencyCodePriceTwo)) {
            currencySignPriceTwo = pref.getString(DatabaseKeys.currencyCodePriceTwo, "CA$")
        }

        // set the prices
        var formattedText = priceMonth.text.toString().format(priceOne,currencySignPriceOne)
        priceMonth.setText(formattedText)
        formattedText = priceSixMonths.text.toString().format(priceTwo,currencySignPriceTwo)
        priceSixMonths.setText(formattedText)
    }
}
