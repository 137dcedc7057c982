// A small stand-in for Firestore's CollectionReference, because Firebase is not served here.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.autoId());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }
}
