// A small stand-in for Firebase Storage's OnProgressListener, because Firebase is not served here.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
