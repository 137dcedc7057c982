// A small stand-in for Firebase Auth's FirebaseAuth, because Firebase is not served here.
// Accounts live in memory, keyed by lower-case e-mail or by credential ("google.com:<idToken>",
// "facebook.com:<accessToken>"); mails that would be sent are recorded as "<kind> <e-mail> <language>".
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static FirebaseAuth instance;
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<String> mails = new ArrayList<>();
    private FirebaseUser currentUser;
    private String languageCode;

    public static FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.uid;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!EMAIL.matcher(email).matches()) return fail("The email address is badly formatted.");
        if (password.length() < 6) return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        if (accounts.containsKey(email.toLowerCase())) return fail("The email address is already in use by another account.");
        FirebaseUser user = new FirebaseUser(this, email, password);
        accounts.put(email.toLowerCase(), user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!EMAIL.matcher(email).matches()) return fail("The email address is badly formatted.");
        FirebaseUser user = accounts.get(email.toLowerCase());
        if (user == null) return fail(NO_USER);
        if (!user.password.equals(password)) return fail("The password is invalid or the user does not have a password.");
        return signIn(user);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any token is accepted, and an unknown one gets a new account, unlike Firebase, which
        // first verifies the token with the provider.
        FirebaseUser user = accounts.get(credential.key);
        if (user == null) accounts.put(credential.key, user = new FirebaseUser(this, null, null));
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!EMAIL.matcher(email).matches()) return fail("The email address is badly formatted.");
        if (!accounts.containsKey(email.toLowerCase())) return fail(NO_USER);
        mail("resetPassword", email);
        return Tasks.forResult(null);
    }

    void mail(String kind, String email) {
        mails.add(kind + " " + email + " " + languageCode);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }
}
