// Stand-in, in this project, for the Firebase sign-in service: the outcome of a successful sign-in, creation or link.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
