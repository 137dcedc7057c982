// A small stand-in for Firestore's MetadataChanges, because Firebase is not served here.
package com.google.firebase.firestore;

public enum MetadataChanges {
    INCLUDE
}
