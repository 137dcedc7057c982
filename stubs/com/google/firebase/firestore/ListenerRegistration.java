// A small stand-in for Firestore's ListenerRegistration, because Firebase is not served here.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
