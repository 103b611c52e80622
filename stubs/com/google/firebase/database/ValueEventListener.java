// Stand-in of Firebase's ValueEventListener, for running under Robolectric.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
