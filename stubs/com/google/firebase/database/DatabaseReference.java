// Stand-in of Firebase's DatabaseReference, for running under Robolectric: a path into the
// in-memory tree of the FirebaseDatabase stand-in. Writes apply at once and return a finished Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /** The path may hold several keys separated by "/". */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Each key, which may be a path, gets its value; siblings not named stay. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        }
        FirebaseDatabase.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(path, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(path, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(path, listener);
    }
}
