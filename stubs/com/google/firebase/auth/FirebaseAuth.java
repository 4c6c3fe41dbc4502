// Stands in for the Firebase Auth SDK, which the registries don't serve. A sign-in service is not
// rebuilt: nobody is signed in until a test's own call to signIn signs a user in.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /** Called by tests only; nothing in the app signs in. */
    public void signIn(String uid) { currentUser = new FirebaseUser(uid); }

    public void signOut() { currentUser = null; }

    public static class FirebaseUser {
        private final String uid;

        FirebaseUser(String uid) { this.uid = uid; }

        public String getUid() { return uid; }
    }
}
