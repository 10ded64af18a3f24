// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): holds the signed-in user
// of this process. Only the sign-in stand-in screen (com.firebase.ui.auth.SignInStandInActivity) signs in.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the owner of this phone number, without verification (stand-in only). */
    public void signInWithPhoneNumber(String phoneNumber) {
        currentUser = new FirebaseUser(phoneNumber);
    }
}
