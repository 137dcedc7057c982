// A small stand-in for Firebase Auth's AuthResult, because Firebase is not served here.
package com.google.firebase.auth;

public interface AuthResult {
}
