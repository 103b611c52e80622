// Stand-in of Firebase's FirebaseUser, for running under Robolectric: a signed-in account of the
// FirebaseAuth stand-in. Like the real one, its email and verified flag are as of sign-in or the
// last reload(); following a verification link shows here only after reload().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class FirebaseUser {

    final FirebaseAuth.Account account;
    private String email;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        email = account.email;
        emailVerified = account.emailVerified;
    }

    public String getUid() {
        return account.uid;
    }

    public synchronized String getEmail() {
        return email;
    }

    /** Accounts made with email and password have no display name. */
    public String getDisplayName() {
        return null;
    }

    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        synchronized (FirebaseAuth.class) {
            if (!exists()) {
                return Tasks.forException(new Exception(FirebaseAuth.NO_USER));
            }
            FirebaseAuth.sendVerifyMail(account);
            return Tasks.forResult(null);
        }
    }

    public Task<Void> reload() {
        synchronized (FirebaseAuth.class) {
            if (!exists()) {
                return Tasks.forException(new Exception(FirebaseAuth.NO_USER));
            }
            synchronized (this) {
                email = account.email;
                emailVerified = account.emailVerified;
            }
            return Tasks.forResult(null);
        }
    }

    /** A new address is unverified until its own link is followed. */
    public Task<Void> updateEmail(String newEmail) {
        synchronized (FirebaseAuth.class) {
            if (!exists()) {
                return Tasks.forException(new Exception(FirebaseAuth.NO_USER));
            }
            if (!FirebaseAuth.isEmail(newEmail)) {
                return Tasks.forException(new Exception("The email address is badly formatted."));
            }
            FirebaseAuth.Account owner = FirebaseAuth.findAccount(newEmail);
            if (owner != null && owner != account) {
                return Tasks.forException(new Exception("The email address is already in use by another account."));
            }
            if (owner == null) {
                account.email = newEmail.toLowerCase(Locale.ROOT);
                account.emailVerified = false;
            }
            return reload();
        }
    }

    /** Removes the account and, when it is the signed-in one, signs out. */
    public Task<Void> delete() {
        synchronized (FirebaseAuth.class) {
            if (!exists()) {
                return Tasks.forException(new Exception(FirebaseAuth.NO_USER));
            }
            FirebaseAuth.accounts.remove(account.uid);
            FirebaseAuth.signOutIf(account);
            return Tasks.forResult(null);
        }
    }

    private boolean exists() {
        return FirebaseAuth.accounts.get(account.uid) == account;
    }
}
