// A small stand-in for Firebase Auth's GoogleAuthProvider, because Firebase is not served here.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // The access token is ignored, unlike Firebase, whose Google credential keeps both tokens.
        return new AuthCredential("google.com", idToken);
    }
}
