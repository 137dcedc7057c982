// A small stand-in for Firebase Storage's StorageException, because Firebase is not served here.
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message) {
        super(message);
    }
}
