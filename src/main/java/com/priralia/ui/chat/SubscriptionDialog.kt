/*
 * Shows a subscription offer with two price options that exclude each other, a countdown, and
 * buttons to buy or decline. onCreate binds the views and wires the option clicks. It then starts
 * a one-time read of the signed-in user's profile into userInfo, fills the price labels from
 * shared preferences, and posts the first countdown tick. Each tick adds one second to count,
 * redraws the time remaining until time runs out, and schedules the next tick. "No thanks" and
 * onStop remove the pending tick. Continue starts billing for whichever option is checked.
 */
package com.priralia.ui.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.priralia.R
import com.priralia.billing.BillingManager
import com.priralia.billing.UpdateListener
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.priralia.view.CheckableLinearLayout
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class SubscriptionDialog(context: Context, private val time: Long): Dialog(context) {

    private lateinit var timeField: TextView
    private lateinit var continueBtn: Button
    private lateinit var noThanksBtn: Button
    private lateinit var checkablePrice1: CheckableLinearLayout
    private lateinit var checkablePrice2: CheckableLinearLayout
    /**
     * Milliseconds counted off so far, in steps of 1000; the time left is always time - count.
     */
    private var count: Long = 0
    private lateinit var priceMonth: TextView
    private lateinit var priceSixMonths: TextView
    /**
     * Null until the profile read's onDataChange runs; it stays null when nobody is signed in.
     */
    private var userInfo: PriraLiaUser? = null

    /**
     * Reads userProfiles/<uid> once; with no signed-in user nothing is requested and userInfo
     * keeps its null value.
     */
    private fun initUserDataListener() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser = firebaseAuth.currentUser
        if (firebaseUser != null) {
            val firebaseDB = FirebaseDatabase.getInstance()
            firebaseDB.reference.child(DatabaseKeys.userProfiles).child(firebaseUser.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            // A missing snapshot or null value becomes an empty map, so
                            // PriraLiaUser is still built.
                            val convertedData = dataSnapshot?.value as HashMap<String, Any>? ?: HashMap<String, Any>()
                            userInfo = PriraLiaUser(convertedData)
                        }

                        override fun onCancelled(error: DatabaseError?) {

                        }

                    })
        }
    }

    /**
     * Each price and currency code falls back to its default (4.99 and 12.99, both "CA$") only
     * when its preference key is absent. Stored prices are strings parsed to Double.
     */
    private fun getPrices() {
        var priceOne: Double = 4.99
        var priceTwo: Double = 12.99
        var userCurrencyCode1: String = "CA$"
        var userCurrencyCode2: String = "CA$"
        val preferences = this.context.getSharedPreferences("com.priralia",
                Context.MODE_PRIVATE)
        if (preferences.contains(DatabaseKeys.priceOneValue)) {
            priceOne = preferences.getString(DatabaseKeys.priceOneValue, "4.99").toDouble()
        }
        if (preferences.contains(DatabaseKeys.priceTwoValue)) {
            priceTwo = preferences.getString(DatabaseKeys.priceTwoValue, "12.99").toDouble()
        }
        if (preferences.contains(DatabaseKeys.currencyCodePriceOne)) {
            userCurrencyCode1 = preferences.getString(DatabaseKeys.currencyCodePriceOne, "CA$")
        }
        if (preferences.contains(DatabaseKeys.currencyCodePriceTwo)) {
            userCurrencyCode2 = preferences.getString(DatabaseKeys.currencyCodePriceTwo, "CA$")
        }
        // The label's current text is the format pattern, taking the price and then the code. A
        // second call would format text that has already been filled in, so this runs once per
        // label.
        priceMonth.text = String.format(priceMonth.text.toString(), priceOne, userCurrencyCode1)
        priceSixMonths.text = String.format(priceSixMonths.text.toString(), priceTwo, userCurrencyCode2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subscription_dialog)
        timeField = findViewById(R.id.subscription_dialog_time)
        continueBtn = findViewById(R.id.continue_btn)
        noThanksBtn = findViewById(R.id.no_thanks_btn)
        checkablePrice1 = findViewById(R.id.checkable_price_1)
        checkablePrice2 = findViewById(R.id.checkable_price_2)
        // A click toggles this option and unchecks the other, so at most one is ever checked.
        // Continue shows the selected drawable while either option is checked.
        checkablePrice1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkablePrice1.toggle()
                if (checkablePrice2.isChecked) {
                    checkablePrice2.toggle()
                }
                continueBtn.setBackgroundDrawable(if (!checkablePrice1.isChecked && !checkablePrice2.isChecked)
                    context.resources.getDrawable(R.drawable.purchase_subscription_btn)
                else
                    context.resources.getDrawable(R.drawable.purchase_subscription_selected))
            }
        })
        checkablePrice2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkablePrice2.toggle()
                if (checkablePrice1.isChecked) {
                    checkablePrice1.toggle()
                }
                continueBtn.setBackgroundDrawable(if (!checkablePrice1.isChecked && !checkablePrice2.isChecked)
                    context.resources.getDrawable(R.drawable.purchase_subscription_btn)
                else
                    context.resources.getDrawable(R.drawable.purchase_subscription_selected))
            }
        })
        initUserDataListener()
        continueBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog's context must be a ContextWrapper whose base context is the
                // Activity, or this cast throws.
                val activity = (context as ContextWrapper).baseContext as Activity
                // With neither option checked the click does nothing and the dialog stays open.
                if (checkablePrice1.isChecked) {
                    FlurryAgent.logEvent("One Month Subscription")
                    val listener: BillingManager.BillingUpdatesListener = UpdateListener(activity, userInfo!!)
                    // The billing manager is built without keeping a reference, and the dialog
                    // closes right away.
                    BillingManager(activity, listener, "one_month_subscription", false)
                    dismiss()
                } else if (checkablePrice2.isChecked) {
                    FlurryAgent.logEvent("Six Month Subscription")
                    val listener: BillingManager.BillingUpdatesListener = UpdateListener(activity, userInfo!!)
                    BillingManager(activity, listener, "six_months_subscription", false)
                    dismiss()
                }
            }
        })
        noThanksBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                timerHandler.removeCallbacks(timerUpdater)
                dismiss()
            }
        })
        // These are bound before getPrices, which reads and writes both labels.
        priceMonth = findViewById(R.id.price_month)
        priceSixMonths = findViewById(R.id.price_six_months)
        getPrices()
        // The first tick runs right away rather than after a one-second delay.
        timerHandler.post(timerUpdater)
    }

    /**
     * Removes the queued tick so the countdown stops redrawing once the dialog is no longer
     * visible.
     */
    override fun onStop() {
        super.onStop()
        timerHandler.removeCallbacks(timerUpdater)
    }

    /**
     * Created with the dialog, so it posts to the looper of the thread that builds the dialog.
     */
    private val timerHandler = Handler()
    private val timerUpdater = object : Runnable {
        override fun run()
        {
            // Each tick subtracts before it draws. With time = 3000 the label shows 00:00:02, then
            // 00:00:01, then 00:00:00, and the fourth tick finds 0 left and stops.
            if (time - count > 0) {
                count += 1000
                val hours = String.format("%02d", getHours(time - count))
                val mins = String.format("%02d", getMins(time - count))
                val secs = String.format("%02d", getSeconds(time - count))
                timeField.text = String.format(context.getString(R.string.time), hours, mins, secs)
                timerHandler.postDelayed(this, 1000)
            } else {
                // No tick is pending at this point, so the countdown ends simply because nothing
                // is posted again.
                timerHandler.removeCallbacks(this)
            }
        }
    }

    /**
     * Minutes within the hour. For 3,725,000 ms that is 62 total minutes − 60·1 = 2.
     */
    private fun getMins(timeInMilliseconds: Long): Long {
        return timeInMilliseconds / (60 * 1000) - 60 * getHours(timeInMilliseconds)
    }

    /**
     * Seconds within the minute. For 3,725,000 ms that is 3725 − 60·2 − 3600·1 = 5, so the label
     * reads 01:02:05.
     */
    private fun getSeconds(timeInMilliseconds: Long): Long {
        return timeInMilliseconds / 1000 - 60 * getMins(timeInMilliseconds) - 60 * 60 * getHours(timeInMilliseconds)
    }

    /**
     * Whole hours, truncated, with no wrap at 24.
     */
    private fun getHours(timeInMilliseconds: Long): Long {
        return timeInMilliseconds / (60 * 60 * 1000)
    }
}
