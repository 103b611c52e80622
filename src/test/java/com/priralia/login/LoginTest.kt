/*
 * Exercises sign-in routing, registration checks, password reset, terms and privacy pages, and the
 * profile toast under Robolectric, with FirebaseAuth behind the screens. Accounts are created
 * first and then signed out, so each screen starts with no current user unless a test leaves one
 * signed in. start and click idle the looper after acting, letting asynchronous auth and database
 * results land before assertions. assertStarted checks the next started activity by class name and
 * returns its intent so extras can be checked.
 */
package com.priralia.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import com.priralia.AppTest
import com.priralia.R
import com.priralia.data.DatabaseKeys
import com.priralia.ui.homescreen.HomeScreenActivity
import com.priralia.ui.homescreen.settings.FragmentPrivacyPolicy
import com.priralia.ui.homescreen.settings.FragmentTermsOfServices
import com.priralia.ui.login.ForgotPasswordActivity
import com.priralia.ui.login.MainActivity
import com.priralia.ui.login.RegisterActivity
import com.priralia.ui.login.TermOfServiceActivity
import com.priralia.ui.profile.ProfileActivity
import com.priralia.ui.signup.GeneralDetailsActivity
import com.priralia.ui.signup.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /** Accounts outlive a test, so each test has addresses of its own. */
    private val run = System.nanoTime()

    /**
     * JUnit creates a new instance for each test, so the run suffix gives every test fresh
     * addresses. Within one test, mail("ann") always returns the same address.
     */
    private fun mail(name: String) = "$name.$run@example.com"

    /**
     * Idling after setup lets work started during creation, such as routing an already signed-in
     * user, finish before the caller checks anything.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The toolbar's navigation button is its ImageButton child. first() throws when no navigation
     * icon is set.
     */
    private fun Activity.clickBackArrow() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
    }

    /**
     * Comparing class names first gives a readable mismatch when nothing was started, before the
     * !! would throw.
     */
    private fun assertStarted(type: Class<*>, activity: Activity): Intent {
        val next = nextStarted(activity)
        assertEquals(type.name, next?.component?.className)
        return next!!
    }

    /** Registers an account with the given profile, then signs out, as a returning user would be. */
    private fun account(email: String, profile: Map<String, Any?>) {
        // Signing out after signUp makes the following signIn go through the form.
        signUp(email, profile)
        FirebaseAuth.getInstance().signOut()
    }

    private fun signIn(email: String, password: String): MainActivity {
        val main = start(MainActivity::class.java)
        main.type(R.id.login_email, email)
        main.type(R.id.login_password, password)
        main.click(R.id.sign_in_btn)
        return main
    }

    private fun register(email: String, password: String, confirm: String): RegisterActivity {
        val register = start(RegisterActivity::class.java)
        register.type(R.id.emailEditText, email)
        register.type(R.id.registerPasswordEditText, password)
        register.type(R.id.confirmPasswordEditText, confirm)
        register.click(R.id.registerBtn)
        return register
    }

    /**
     * Checks the fragment type in the container and the asset URL its WebView loaded. It also
     * checks that the asset text contains the title, passing the page as the failure message.
     */
    private fun assertPage(activity: AppCompatActivity, container: Int, fragment: Class<*>, asset: String, title: String) {
        val shown = activity.supportFragmentManager.findFragmentById(container)!!
        assertEquals(fragment, shown.javaClass)
        val webView = shown.view!!.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/$asset", shadowOf(webView).lastLoadedUrl)
        val page = activity.assets.open(asset).bufferedReader().readText()
        assertTrue(page, page.contains(title))
    }

    /**
     * An onboardComplete value of true routes to the home screen and finishes the sign-in screen.
     */
    @Test
    fun signInOpensHomeScreenForAFinishedProfile() {
        account(mail("ann"), mapOf(DatabaseKeys.onboardComplete to true))
        val main = signIn(mail("ann"), "secret1")
        assertStarted(HomeScreenActivity::class.java, main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun signInRoutesByOnBoardComplete() {
        // Not finished, or no flag, or no profile at all: back into sign-up.
        for ((email, profile) in listOf(
                mail("false") to mapOf(DatabaseKeys.onboardComplete to false),
                mail("noflag") to mapOf(DatabaseKeys.firstName to "Bo"))) {
            // Both onboardComplete false and a profile without the flag route back to
            // GeneralDetailsActivity.
            account(email, profile)
            assertStarted(GeneralDetailsActivity::class.java, signIn(email, "secret1"))
        }
        // This account is created with no profile written at all.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail("noprofile"), "secret1")
        FirebaseAuth.getInstance().signOut()
        idle()
        assertStarted(GeneralDetailsActivity::class.java, signIn(mail("noprofile"), "secret1"))

        // Someone already signed in goes straight on at start.
        signUp(mail("kept"), mapOf(DatabaseKeys.onboardComplete to true))
        // signUp leaves the user signed in, so MainActivity routes straight on at start without
        // the form.
        val main = start(MainActivity::class.java)
        assertStarted(HomeScreenActivity::class.java, main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun signInFailureIsShownAndStays() {
        account(mail("ann"), mapOf(DatabaseKeys.onboardComplete to true))
        // A wrong password starts nothing and keeps the screen open. It toasts the auth error text
        // and leaves no current user.
        val main = signIn(mail("ann"), "wrong-password")
        assertNull(nextStarted(main))
        assertFalse(main.isFinishing)
        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)

        signIn(mail("nobody"), "secret1")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no user record"))

        // Empty fields are marked and nothing is asked of the server.
        val empty = signIn(" ", "")
        // A single space counts as an empty email, so the email is trimmed before the check.
        assertEquals("Enter Email", empty.findViewById<EditText>(R.id.login_email).error)
        val noPassword = signIn(mail("ann"), "")
        assertEquals("Enter Password", noPassword.findViewById<EditText>(R.id.login_password).error)
        assertNull(nextStarted(noPassword))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun signInScreenLinksToRegisterAndForgotPassword() {
        val main = start(MainActivity::class.java)
        // The forgot-password screen leaves sign-in open, so register can still be reached from
        // the same activity.
        main.click(R.id.forgot_password_btn)
        assertStarted(ForgotPasswordActivity::class.java, main)
        assertFalse(main.isFinishing)
        main.click(R.id.register_btn)
        assertStarted(RegisterActivity::class.java, main)

        // Register's back arrow returns to sign-in.
        val register = start(RegisterActivity::class.java)
        register.clickBackArrow()
        assertStarted(MainActivity::class.java, register)
        assertTrue(register.isFinishing)
    }

    @Test
    fun registerCreatesAccountAndOpensTerms() {
        // Six characters with a matching confirmation is accepted, and the new account becomes the
        // current user.
        val register = register(mail("new"), "abc123", "abc123")
        assertStarted(TermOfServiceActivity::class.java, register)
        assertTrue(register.isFinishing)
        assertEquals(mail("new"), FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun registerRejectsBadEmailAndPasswords() {
        // Each is refused by the screen itself: no account, no toast, no next screen.
        for ((email, password, confirm) in listOf(
                Triple("not-an-email", "abc123", "abc123"),
                Triple("", "abc123", "abc123"),
                Triple(mail("bo"), "abc12", "abc12"),
                Triple(mail("bo"), "abc123", "abc12"),
                Triple(mail("bo"), "abc12", "abc123"),
                Triple(mail("bo"), "Abc123", "abc123"))) {
            // The cases are a malformed email, an empty email, a 5-character password, mismatches
            // in both directions and a case-only mismatch. So the minimum is 6 characters and the
            // comparison is case-sensitive.
            val register = register(email, password, confirm)
            assertNull("$email/$password/$confirm", nextStarted(register))
            assertNull(ShadowToast.getLatestToast())
            assertNull(FirebaseAuth.getInstance().currentUser)
            // The button stays on the greybtn drawable while the form is invalid.
            val background = shadowOf(register.findViewById<Button>(R.id.registerBtn).background)
            assertEquals(R.drawable.greybtn, background.createdFromResId)
        }
        // A valid form shows the active button before it is clicked.
        val ready = start(RegisterActivity::class.java)
        // "abc 12" is 6 characters including the space, so spaces count toward the length and the
        // button switches to orangebtn.
        ready.type(R.id.emailEditText, mail("bo"))
        ready.type(R.id.registerPasswordEditText, "abc 12")
        ready.type(R.id.confirmPasswordEditText, "abc 12")
        assertEquals(R.drawable.orangebtn, shadowOf(ready.findViewById<Button>(R.id.registerBtn).background).createdFromResId)
    }

    @Test
    fun registerFailureShowsToast() {
        // A second registration with a taken address fails with the generic "Authentication
        // failed." toast and stays on the screen.
        account(mail("taken"), emptyMap())
        val register = register(mail("taken"), "abc123", "abc123")
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(register))
        assertFalse(register.isFinishing)
    }

    @Test
    fun forgotPasswordSendsResetMailAndCloses() {
        account(mail("ann"), emptyMap())
        val forgot = start(ForgotPasswordActivity::class.java)
        // The address is padded with spaces, and the reset mail goes to the trimmed address.
        forgot.type(R.id.emailEditText, " ${mail("ann")} ")
        forgot.click(R.id.forgotPassBtn)
        // single() requires exactly one sent mail, and its kind is reset.
        val sent = FirebaseAuth.getSentMails().single()
        assertEquals(mail("ann") to "reset", sent.to to sent.kind)
        assertTrue(forgot.isFinishing)
        assertEquals(forgot.getString(R.string.restore_password_was_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgotPasswordEmptyOrUnknownAddressStays() {
        val forgot = start(ForgotPasswordActivity::class.java)
        val email = forgot.findViewById<EditText>(R.id.emailEditText)
        // Whitespace only counts as empty and sets the error, while the button stays enabled.
        email.setText("   ")
        forgot.click(R.id.forgotPassBtn)
        assertEquals("Enter Email", email.error)
        assertTrue(forgot.findViewById<Button>(R.id.forgotPassBtn).isEnabled)

        // An unknown address sends no mail, keeps the screen open and leaves the button enabled
        // for another try.
        email.setText(mail("nobody"))
        forgot.click(R.id.forgotPassBtn)
        assertTrue(FirebaseAuth.getSentMails().isEmpty())
        assertFalse(forgot.isFinishing)
        assertTrue(forgot.findViewById<Button>(R.id.forgotPassBtn).isEnabled)
    }

    @Test
    fun termsAgreeOpensGeneralDetails() {
        val terms = start(TermOfServiceActivity::class.java)
        assertPage(terms, R.id.container_terms_of_services, FragmentTermsOfServices::class.java,
                "terms_of_service.html", "terms of service")
        // Agreeing starts GeneralDetailsActivity with the TAG extra set to true and finishes the
        // terms screen.
        terms.click(R.id.agree_button)
        val next = assertStarted(GeneralDetailsActivity::class.java, terms)
        assertTrue(next.getBooleanExtra(TermOfServiceActivity.TAG, false))
        assertTrue(terms.isFinishing)
    }

    @Test
    fun termsFromSubscriptionAreReadOnly() {
        // The extra named PurchaseSubscriptionActivity makes the terms read-only. Agree is hidden,
        // and the back arrow finishes without starting anything.
        val intent = Intent(Intent.ACTION_VIEW).putExtra("PurchaseSubscriptionActivity", "PurchaseSubscriptionActivity")
        val terms = start(TermOfServiceActivity::class.java, intent)
        assertEquals(View.GONE, terms.findViewById<Button>(R.id.agree_button).visibility)
        terms.clickBackArrow()
        assertTrue(terms.isFinishing)
        assertNull(nextStarted(terms))

        // Without the extra there is no back arrow, only agreeing.
        val signUpTerms = start(TermOfServiceActivity::class.java)
        // Without that extra, agree is visible and the toolbar has no navigation icon.
        assertEquals(View.VISIBLE, signUpTerms.findViewById<Button>(R.id.agree_button).visibility)
        assertNull(signUpTerms.findViewById<Toolbar>(R.id.toolbar).navigationIcon)
    }

    @Test
    fun privacyPolicyShowsItsPage() {
        val privacy = start(PrivacyPolicyActivity::class.java)
        assertPage(privacy, R.id.host_container, FragmentPrivacyPolicy::class.java,
                "privacy_policy.html", "privacy policy")
        privacy.clickBackArrow()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun profileShowsWhoIsSignedIn() {
        // The profile screen toasts the signed-in email followed by " logged in".
        signUp(mail("ann"), emptyMap())
        start(ProfileActivity::class.java)
        assertEquals("${mail("ann")} logged in", ShadowToast.getTextOfLatestToast())
    }
}
