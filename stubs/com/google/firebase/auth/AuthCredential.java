// A small stand-in for Firebase Auth's AuthCredential, because Firebase is not served here.
package com.google.firebase.auth;

public class AuthCredential {
    // The account key: provider and token, so the same token signs in the same account.
    final String key;

    AuthCredential(String provider, String token) {
        key = provider + ":" + token;
    }
}
