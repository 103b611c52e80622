// Stand-in of Firebase's FirebaseStorage, for running under Robolectric: uploads are kept as
// files under the app's files dir, in firebase-storage/<path>.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
