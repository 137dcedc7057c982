// A small stand-in for Firestore's FieldValue, because Firebase is not served here.
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    // Replaced by the write time when the document is stored.
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
