// A small stand-in for Firestore's SnapshotMetadata, because Firebase is not served here.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {
    }

    // There is no local cache here: every snapshot is the stored state.
    public boolean isFromCache() {
        return false;
    }
}
