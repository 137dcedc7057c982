// A small stand-in for Firestore's QuerySnapshot, because Firebase is not served here.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    /**
     * Hands out the stored list itself, where Firestore builds a new list per call.
     */
    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
