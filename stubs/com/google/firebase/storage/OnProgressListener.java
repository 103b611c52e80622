// Stand-in of Firebase Storage's OnProgressListener, for running under Robolectric.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
