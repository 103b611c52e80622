/*
 * Runs the email-and-password sign-up screen. Every edit to the three fields re-runs
 * validateTextFields and recolours the register button. registerBtnClicked validates again before
 * asking FirebaseAuth to create the account. The Firebase call completes asynchronously: on
 * success the activity moves on to TermOfServiceActivity and finishes, and on failure it shows a
 * toast and stays. Focus changes restyle each field separately from validation.
 */
package com.priralia.ui.login

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.priralia.R
import com.priralia.util.VerifierUtils
import com.flurry.android.FlurryAgent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

class RegisterActivity : AppCompatActivity() {

    lateinit var mAuth : FirebaseAuth
    lateinit var emailAddressField : EditText
    lateinit var passwordEditField : EditText
    lateinit var confirmPasswordEditField : EditText
    lateinit var registerBtn : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAuth = FirebaseAuth.getInstance()
        setContentView(R.layout.activity_register)

         val toolbar = findViewById<Toolbar>(R.id.toolbar)
         setSupportActionBar(toolbar)
         val toolbar_title = findViewById<TextView>(R.id.toolbar_title)
         // The action bar's own title is blanked so only the custom toolbar_title TextView shows
         // text; the !! throws if setSupportActionBar did not install an action bar.
         supportActionBar!!.title = ""
         toolbar_title.setText(R.string.register_toolbar_title)
         toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back)
        // The back arrow starts MainActivity explicitly and finishes this screen instead of
        // relying on the back stack.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val loginIntent = Intent(this@RegisterActivity, MainActivity::class.java)
                startActivity(loginIntent)
                finish()
            }
        })
        FlurryAgent.logEvent("Register Page View")
        emailAddressField = findViewById(R.id.emailEditText)
        addOnFocusListener(emailAddressField);
        // Editing the email re-evaluates the whole form, not just the email, so after each edit
        // the button colour reflects all three fields together.
        emailAddressField.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
               disableConfirmButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        passwordEditField = findViewById(R.id.registerPasswordEditText)
        addOnFocusListener(passwordEditField)
        // Both password fields get the same watcher, so changing either one can flip the button;
        // for example, typing the sixth matching character turns it orange.
        addPasswordFieldValidator(passwordEditField)
        confirmPasswordEditField = findViewById(R.id.confirmPasswordEditText)
        addPasswordFieldValidator(confirmPasswordEditField)
        addOnFocusListener(confirmPasswordEditField)
        registerBtn = findViewById(R.id.registerBtn)
    }

    /**
     * Validation is repeated here because the button's colour is only cosmetic; a click while the
     * form is invalid creates no account.
     */
    fun registerBtnClicked(view : View){
        if(validateTextFields()) {
            val email = emailAddressField.text.toString()
            val password = passwordEditField.text.toString()
            createUserWithEmailAndPassword(email, password);
        }
    }

    //creates new user with email and password
    private fun createUserWithEmailAndPassword(email: String, password: String){
        // Passing the activity as the first argument scopes the listener to it, so the callback is
        // dropped if the activity stops before the task finishes.
        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (task.isSuccessful) {
                    // Account created, continue to the terms of service
                    Log.d(TAG, "createUserWithEmail:success")
                    FlurryAgent.logEvent("New User Created");
                    // Navigation happens only after the task succeeds, so a failed attempt leaves
                    // the user on this screen to retry.
                    updateUI()

                } else {
                    // If account creation fails, display a message to the user.
                    Log.w(TAG, "createUserWithEmail:failure", task.exception)
                    Toast.makeText(this@RegisterActivity, "Authentication failed.",
                            Toast.LENGTH_SHORT).show()
                    FlurryAgent.logEvent("Error Create User");
                }
            }
        })
    }

    private fun addPasswordFieldValidator(passwordField : EditText) {
        passwordField.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
                disableConfirmButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * All four checks must pass: the email passes VerifierUtils.isEmailAddressValid, both password
     * fields hold at least 6 characters, and their texts are identical. For example, "secret1"
     * twice passes, "secret" and "Secret" fail because equals is case-sensitive, and "abc12" twice
     * fails on its length of 5.
     */
    private fun validateTextFields() : Boolean {
        if(VerifierUtils.isEmailAddressValid(emailAddressField.text.toString())){
            if(confirmPasswordEditField.text.length >= 6){
                if(passwordEditField.text.length >= 6){
                    if(passwordEditField.text.toString().equals(confirmPasswordEditField.text.toString())){
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun updateUI(){
        val termsOfServiceIntent = Intent(this@RegisterActivity, TermOfServiceActivity::class.java)
        startActivity(termsOfServiceIntent)
        finish()
    }

    //checks if all the fields are valid, shows the register button as active if all are valid
    private fun disableConfirmButton(){
        // Only the background drawable changes; the button's enabled state is not touched here.
        if(!validateTextFields()){
            registerBtn.setBackgroundResource(R.drawable.greybtn);
        }else{
            registerBtn.setBackgroundResource(R.drawable.orangebtn);
        }
    }

    //changes border and textcolor depending on the focus
    private fun addOnFocusListener(editText : EditText){
        editText.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(p0: View?, isFocused: Boolean) {
                // The border drawable and the hint colour are both swapped on each focus change,
                // so a field losing focus returns to the unselected look.
                editText.setBackgroundResource(if(isFocused) R.drawable.login_input_text_selected else R.drawable.login_input_text_unselected)
                editText.setHintTextColor(if(isFocused) resources.getColor(R.color.colorWhite) else resources.getColor(R.color.unselected_text_color))
            }
        })
    }

    companion object {
        private var TAG = "RegisterActivity"
    }

}
