// Stand-in of Firebase's FirebaseAuth (email and password sign-in), for running under
// Robolectric: accounts are kept in memory. No mail is sent: the mails it would send are kept in
// getSentMails(), and openLink(mail.link) does what following a verification link does.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final String BAD_EMAIL = "The email address is badly formatted.";
    private static final String EMAIL_IN_USE = "The email address is already in use by another account.";
    private static final String LINK_PREFIX = "https://firebase-stand-in.invalid/__/auth/action?mode=";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    // All state below is guarded by FirebaseAuth.class.
    static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, SentMail> verifyLinks = new HashMap<>();
    private static final List<SentMail> sentMails = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseUser currentUser;

    static final class Account {
        final String uid;
        final String password;
        String email;
        boolean emailVerified;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    /** A mail the real service would have sent: kind is "verify" or "reset". */
    public static final class SentMail {
        public final String to;
        public final String kind;
        public final String link;

        SentMail(String to, String kind, String link) {
            this.to = to;
            this.kind = kind;
            this.link = link;
        }

        @Override
        public String toString() {
            return kind + " mail to " + to + ": " + link;
        }
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Every mail sent so far, oldest first; a run may read or clear it. */
    public static List<SentMail> getSentMails() {
        return sentMails;
    }

    /** Follows a mail's link as a browser would: a verification link marks its address verified. */
    public static synchronized boolean openLink(String link) {
        SentMail mail = verifyLinks.remove(link);
        Account account = mail == null ? null : findAccount(mail.to);
        if (account == null) {
            return false;
        }
        account.emailVerified = true;
        return true;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) {
            return currentUser;
        }
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            if (!isEmail(email)) {
                // Failures here are plain Exception objects that carry only the service's message,
                // unlike the real library, which gives FirebaseAuthException subclasses such as
                // FirebaseAuthInvalidCredentialsException or FirebaseAuthUserCollisionException,
                // so code that checks the exception's class finds no match.
                return Tasks.forException(new Exception(BAD_EMAIL));
            }
            if (password == null || password.length() < 6) {
                return Tasks.forException(new Exception(
                        "The given password is invalid. [ Password should be at least 6 characters ]"));
            }
            if (findAccount(email) != null) {
                return Tasks.forException(new Exception(EMAIL_IN_USE));
            }
            Account account = new Account(randomString(28), email.toLowerCase(Locale.ROOT), password);
            accounts.put(account.uid, account);
            return signIn(account);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (FirebaseAuth.class) {
            if (!isEmail(email)) {
                return Tasks.forException(new Exception(BAD_EMAIL));
            }
            Account account = findAccount(email);
            if (account == null) {
                return Tasks.forException(new Exception(NO_USER));
            }
            if (!account.password.equals(password)) {
                return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
            }
            return signIn(account);
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (FirebaseAuth.class) {
            if (!isEmail(email)) {
                return Tasks.forException(new Exception(BAD_EMAIL));
            }
            Account account = findAccount(email);
            if (account == null) {
                return Tasks.forException(new Exception(NO_USER));
            }
            sendMail(account, "reset", "resetPassword");
            return Tasks.forResult(null);
        }
    }

    public void signOut() {
        synchronized (FirebaseAuth.class) {
            currentUser = null;
        }
    }

    private static Task<AuthResult> signIn(Account account) {
        FirebaseUser user = new FirebaseUser(account);
        currentUser = user;
        // The Task is already complete when it is returned, unlike the real sign-in, which
        // completes only after a server round trip.
        return Tasks.forResult(() -> user);
    }

    static void signOutIf(Account account) {
        if (currentUser != null && currentUser.account == account) {
            currentUser = null;
        }
    }

    static SentMail sendMail(Account account, String kind, String mode) {
        SentMail mail = new SentMail(account.email, kind, LINK_PREFIX + mode + "&oobCode=" + randomString(40));
        sentMails.add(mail);
        return mail;
    }

    static void sendVerifyMail(Account account) {
        SentMail mail = sendMail(account, "verify", "verifyEmail");
        verifyLinks.put(mail.link, mail);
    }

    static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    static Account findAccount(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
