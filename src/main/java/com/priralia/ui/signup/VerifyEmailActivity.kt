/*
 * Shows the signed-in user's email, sends a verification mail if the account is unverified, and
 * polls Firebase until it reports the address verified. It then opens PurchaseSubscriptionActivity
 * and finishes. onCreate sets up an info dialog, a resend button, a one-time read of the user's
 * node under DatabaseKeys.userProfiles, and a repeating task on the shared timer. The polling task
 * and onDestroy can both cancel that timer. FlurryAgent logs an event at each step.
 */
package com.priralia.ui.signup

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.data.PriraLiaUser
import com.flurry.android.FlurryAgent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.priralia.util.DateUtils
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class VerifyEmailActivity : AppCompatActivity() {
    
    /**
     * Captured once when the activity is constructed. Every later check reads this same object, so
     * a change in verification status is seen only through reload.
     */
    private val currUser = FirebaseAuth.getInstance().currentUser
    private val ref = FirebaseDatabase.getInstance().reference.child(DatabaseKeys.userProfiles)
    private lateinit var emailText: TextView
    private lateinit var resendBtn: Button
    
    /**
     * Polls the verification status while this screen exists; onDestroy cancels it.
     */
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_email)
        emailText = findViewById(R.id.user_email)
        resendBtn = findViewById(R.id.resend_button)
        // Only an unverified signed-in user gets the address shown and a mail sent on entry. With
        // no user, the text keeps its layout value and nothing is sent.
        if (currUser != null && currUser.isEmailVerified != true) {
            emailText.text = currUser.email
            currUser.sendEmailVerification()
            FlurryAgent.logEvent("Verification Email Sent")
        }
        FlurryAgent.logEvent("Verify Page View")
        //Build and show dialog
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = this.layoutInflater
        // The view is inflated without a parent because the dialog, not the activity layout, hosts
        // it.
        val dialogView: View = inflater.inflate(R.layout.activity_verify_dialog, null)
        dialogBuilder.setView(dialogView)
        val okBtn = dialogView.findViewById<Button>(R.id.dialog_ok_button)
        val dialog = dialogBuilder.create()
        dialog.show()
        okBtn.setOnClickListener { dialog.dismiss() }


        // Each tap sends another mail and shows the toast only while the account is still
        // unverified. Once verified, the tap does nothing.
        resendBtn.setOnClickListener {
            if (currUser!!.isEmailVerified != true){
                currUser.sendEmailVerification()
                Toast.makeText(this@VerifyEmailActivity,"Verification letter was sent",
                    Toast.LENGTH_SHORT).show()
                FlurryAgent.logEvent("Resend Verification Email")
            }
        }
        
        // Set emailVerified to false
        ref.child(currUser?.uid).addListenerForSingleValueEvent(object : ValueEventListener {
            // A snapshot whose value is not a map is skipped. Otherwise a PriraLiaUser is built
            // from the map, and its creationTime and emailVerified are set on that object.
            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                val userProfile: HashMap<*, *>? = dataSnapshot?.value as? HashMap<*, *>
                userProfile?.let {
                    val user = PriraLiaUser(userProfile)
                    user.creationTime = DateUtils.getCurrentIsoDate()
                    user.emailVerified = false
                }
            }

            // A failed or cancelled read is not handled.
            override fun onCancelled(p0: DatabaseError?) {
            }
        })
        
        // Reload email verification status every few seconds
        // Polls from time 0 every 3000 ms on the Timer's own thread until the user reports
        // verified. The first run happens before any reload has finished.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // reload() starts an asynchronous refresh that is not awaited. The check below
                // therefore sees whatever an earlier tick fetched, so verification is noticed up
                // to one period (3000 ms) after a refresh lands.
                currUser?.reload()
                if (currUser!!.isEmailVerified == true) {
                    // Set emailVerified to true
                    ref.child(currUser.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot?) {
                            val userProfile: HashMap<*, *>? = dataSnapshot?.value as? HashMap<*, *>
                            userProfile?.let {
                                val user = PriraLiaUser(userProfile)
                                // The flag is copied from the live user, which is true on this
                                // path.
                                user.emailVerified = currUser.isEmailVerified == true
                            }
                        }
                        override fun onCancelled(p0: DatabaseError?) {
                        }
                    })
                    // Redirect to payment screen
                    FlurryAgent.logEvent("Verify UI Completed")
                    val purchaseNav = Intent(this@VerifyEmailActivity, PurchaseSubscriptionActivity::class.java)
                    // Cancelling from inside a running task lets this run finish but schedules no
                    // more. purge drops the cancelled task from the queue.
                    timer.cancel()
                    timer.purge()
                    // finish removes this screen, so Back from the purchase screen does not return
                    // here.
                    startActivity(purchaseNav)
                    finish()
                }
            }
        }, 0, 3000) 
    }

    override fun onDestroy() {
        // Stops polling if the screen is destroyed before verification. A second cancel after the
        // task already cancelled has no effect.
        timer.cancel()
        super.onDestroy()
    }

}
