// A small stand-in for Firestore's DocumentSnapshot, because Firebase is not served here.
package com.google.firebase.firestore;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DocumentSnapshot {
    private static final SnapshotMetadata METADATA = new SnapshotMetadata();
    private final String id;
    final Map<String, Object> data; // null when the document does not exist

    @SuppressWarnings("unchecked")
    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = (Map<String, Object>) FirebaseFirestore.normalize(data);
    }

    public String getId() {
        return id;
    }

    @Nullable // as the SDK's: Kotlin callers get Any?, so a missing field's toString() is "null"
    public Object get(String field) {
        // A dotted name is looked up as one key, unlike Firestore, which follows it into nested
        // maps.
        return data == null ? null : data.get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public SnapshotMetadata getMetadata() {
        return METADATA;
    }
}
