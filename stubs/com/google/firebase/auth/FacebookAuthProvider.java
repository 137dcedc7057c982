// A small stand-in for Firebase Auth's FacebookAuthProvider, because Firebase is not served here.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
