// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served on Maven Central).
// A signed-in user, read for its user id.
package com.google.firebase.auth;

/**
 * Lacks isAnonymous and the other profile getters of the library's FirebaseUser.
 */
public abstract class FirebaseUser {
    public abstract String getUid();
}
