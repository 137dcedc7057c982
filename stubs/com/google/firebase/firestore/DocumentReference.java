// A small stand-in for Firestore's DocumentReference, because Firebase is not served here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        return db.write(path, (Map<String, Object>) FirebaseFirestore.normalize(data));
    }

    public Task<Void> update(String field, Object value) {
        // The field name is taken whole, so "a.b" becomes one key with a dot, unlike Firestore,
        // which reads it as field b nested in a.
        return update(Collections.singletonMap(field, value));
    }

    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> fields) {
        Map<String, Object> old = db.docs.get(path);
        if (old == null) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: projects/app/databases/(default)/documents/" + path));
        }
        Map<String, Object> data = new HashMap<>(old);
        data.putAll((Map<String, Object>) FirebaseFirestore.normalize(fields));
        return db.write(path, data);
    }

    public Task<Void> delete() {
        return db.write(path, null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    // No metadata-only changes happen here (no cache, no pending writes), so INCLUDE adds nothing.
    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(listener);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Object[] last = {new Object()};
        return db.watch(() -> {
            DocumentSnapshot snapshot = snapshot();
            if (Objects.equals(last[0], snapshot.data)) return null;
            last[0] = snapshot.data;
            // The error is always null because no security rules are checked here, unlike
            // Firestore, whose listener can end with an error such as PERMISSION_DENIED.
            return () -> listener.onEvent(snapshot, null);
        });
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(getId(), db.docs.get(path));
    }
}
