// A small stand-in for Firebase Storage's UploadTask, because Firebase is not served here: a Task
// that hands the work to the finished task it wraps, with progress listeners on top.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> task;

    UploadTask(Task<TaskSnapshot> task) {
        this.task = task;
    }

    public static class TaskSnapshot {
    }

    // The upload is done at once, so a progress listener hears of it once, when all bytes are sent.
    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        if (task.isSuccessful()) new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(task.getResult()));
        return this;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public TaskSnapshot getResult() { return task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }
    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
}
