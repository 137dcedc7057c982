// A small stand-in for Firestore's FirebaseFirestoreException, because Firebase is not served here.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
