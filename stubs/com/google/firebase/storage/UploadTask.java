// Stand-in of Firebase Storage's UploadTask, for running under Robolectric: it reads the file
// (file: or content: Uri, through the app's ContentResolver) and copies it under the app's files
// dir; the download URL is a file: Uri of that copy. Progress, success and failure reach their
// listeners on the main looper, after putFile has returned.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the whole file in one read and one write, then reports a single progress call to each
 * listener, followed by success or failure, through a TaskCompletionSource.
 */
public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    public static class TaskSnapshot {
        private final long bytes;
        private final Uri downloadUrl;

        TaskSnapshot(long bytes, Uri downloadUrl) {
            this.bytes = bytes;
            this.downloadUrl = downloadUrl;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }

    /**
     * The read and the copy run on the calling thread before putFile returns, unlike Firebase,
     * which uploads in the background; only the callbacks wait for the main looper.
     */
    UploadTask(String path, Uri uri) {
        TaskSnapshot snapshot = null;
        Exception failure = null;
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            byte[] bytes;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new FileNotFoundException("Can't open " + uri);
                }
                bytes = in.readAllBytes();
            }
            File file = new File(context.getFilesDir(), "firebase-storage/" + path);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            snapshot = new TaskSnapshot(bytes.length, Uri.fromFile(file));
        } catch (Exception e) {
            failure = e;
        }
        TaskSnapshot result = snapshot;
        Exception error = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
                return;
            }
            for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                listener.onProgress(result);
            }
            source.setResult(result);
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }
}
