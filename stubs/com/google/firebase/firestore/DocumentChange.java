// A small stand-in for Firestore's DocumentChange, because Firebase is not served here.
package com.google.firebase.firestore;

public class DocumentChange {
    // The added or modified document, or the removed one as it was.
    final DocumentSnapshot document;

    DocumentChange(DocumentSnapshot document) {
        this.document = document;
    }
}
