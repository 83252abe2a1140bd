// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served on Maven Central).
// Firebase Auth is a sign-in service with no server here, so anonymous sign-in is done locally:
// the first sign-in creates an anonymous user with a random 28-character id (the shape of a
// Firebase uid) and keeps it in the app's SharedPreferences, and later sign-ins return the same
// user, as Firebase keeps an anonymous user until sign-out. The result comes as a real
// play-services Task, already completed, so listeners run on the main thread as usual.
// Like the real getInstance(), it needs the default FirebaseApp to be initialised.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Has only signInAnonymously: the library's getCurrentUser, signOut and auth-state listeners are
 * missing, so the user is reachable only through a sign-in result.
 */
public class FirebaseAuth {
    private static final String PREFS = "com.google.firebase.auth.stand_in";
    private static final String KEY_UID = "anonymous_uid";
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int UID_LENGTH = 28;

    private static FirebaseAuth instance;

    private final SharedPreferences prefs;

    private FirebaseAuth(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        String uid;
        synchronized (this) {
            uid = prefs.getString(KEY_UID, null);
            if (uid == null) {
                SecureRandom random = new SecureRandom();
                StringBuilder sb = new StringBuilder(UID_LENGTH);
                for (int i = 0; i < UID_LENGTH; i++) {
                    sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
                }
                uid = sb.toString();
                // commit writes to disk before returning, so a second call on any thread finds the
                // same uid instead of generating another one.
                prefs.edit().putString(KEY_UID, uid).commit();
            }
        }
        final FirebaseUser user = new AnonymousUser(uid);
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    private static final class AnonymousUser extends FirebaseUser {
        private final String uid;

        AnonymousUser(String uid) {
            this.uid = uid;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String toString() {
            return "FirebaseUser{uid=" + uid + ", anonymous=true}";
        }
    }
}
