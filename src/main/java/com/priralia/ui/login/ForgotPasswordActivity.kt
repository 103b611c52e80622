/*
 * Lets a user ask for a password reset email. The button handler checks the email field, shows a
 * blocking progress dialog, logs an analytics event and asks Firebase Auth to send the reset mail
 * to the trimmed address. The completion callback closes the dialog, shows a toast and re-enables
 * the button.
 */
package com.priralia.ui.login

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.priralia.R
import com.flurry.android.FlurryAgent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

class ForgotPasswordActivity : AppCompatActivity() {
    lateinit var email: EditText
    lateinit var forgotPassBtn: Button

    /**
     * Fetched when the activity object is constructed, before onCreate runs.
     */
    val mAuth = FirebaseAuth.getInstance()

    companion object {
        private const val TAG = "ForgotPasswordActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val text = findViewById<TextView>(R.id.toolbar_title)
        supportActionBar!!.setTitle("")
        text.setText(R.string.forgot_pass_activity)
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        val dialog = ProgressDialog(this)
        // Not cancelable, so the user can't dismiss it while the request is running.
        dialog.setCancelable(false)
        dialog.setMessage(getString(R.string.waiting))

        email = findViewById(R.id.emailEditText)

        forgotPassBtn = findViewById(R.id.forgotPassBtn)

        forgotPassBtn.setOnClickListener {
            // Disabled first so repeated taps can't start a second request. Each exit path below
            // turns it back on: the empty-field return, success and failure.
            forgotPassBtn.isEnabled = false
            // Input made only of spaces trims to nothing and is rejected here with a field error,
            // and no request is sent.
            if (TextUtils.isEmpty(email.text.toString().trim())) {
                email.error = "Enter Email"
                forgotPassBtn.isEnabled = true
                return@setOnClickListener
            }
            dialog.show()
            // Logged before the request, so it counts attempts whatever their outcome.
            FlurryAgent.logEvent("Password Reset")
            mAuth.sendPasswordResetEmail(email.text.toString().trim()).addOnCompleteListener(object: OnCompleteListener<Void>{
                override fun onComplete(task: Task<Void>) {
                    if(task.isSuccessful){
                        dialog.dismiss()
                        Toast.makeText(this@ForgotPasswordActivity, R.string.restore_password_was_sent, Toast.LENGTH_SHORT).show()
                        forgotPassBtn.isEnabled = true
                        // Only success closes the screen. On failure the dialog closes and the
                        // entered email stays for a retry, with the error's message shown.
                        finish()
                    } else {
                        dialog.dismiss()
                        Toast.makeText(this@ForgotPasswordActivity, task.exception?.message, Toast.LENGTH_SHORT).show()
                        forgotPassBtn.isEnabled = true
                    }
                }
            })
        }
    }
}
