// A small stand-in for Firebase Auth's FirebaseAuthException, because Firebase is not served here.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    FirebaseAuthException(String message) {
        super(message);
    }
}
