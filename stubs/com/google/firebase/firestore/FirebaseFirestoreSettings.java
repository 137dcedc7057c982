// A small stand-in for Firestore's FirebaseFirestoreSettings, because Firebase is not served here.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {
    /**
     * Never read here; in Firestore it turns the local cache on.
     */
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    public static class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(persistenceEnabled);
        }
    }
}
