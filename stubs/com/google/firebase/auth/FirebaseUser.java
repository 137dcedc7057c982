// A small stand-in for Firebase Auth's FirebaseUser, because Firebase is not served here.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth auth;
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    final String email;
    final String password;

    FirebaseUser(FirebaseAuth auth, String email, String password) {
        this.auth = auth;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    // Fails once the account is gone from the auth's accounts.
    public Task<Void> reload() {
        return auth.accounts.containsValue(this) ? Tasks.forResult(null) : Tasks.forException(
                new FirebaseAuthException(FirebaseAuth.NO_USER));
    }

    public Task<Void> sendEmailVerification() {
        auth.mail("verifyEmail", email);
        return Tasks.forResult(null);
    }
}
