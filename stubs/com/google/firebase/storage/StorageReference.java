// Stand-in of Firebase's StorageReference, for running under Robolectric: a path in the
// FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** The path may hold several names separated by "/". */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(sb.toString());
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(path, uri);
    }
}
