// Stand-in of Firebase's AuthResult, for running under Robolectric.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
