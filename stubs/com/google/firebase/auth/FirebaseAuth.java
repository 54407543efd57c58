// Stand-in, in this project, for the Firebase sign-in service, which is not rebuilt: e-mail/password and anonymous
// accounts kept in memory for the running process. A taken e-mail or a wrong password fails; sign-in and signOut tell
// the AuthStateListeners, later on the main looper. Results are completed gms Tasks.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Only stores the listener, unlike Firebase, which also calls a new listener with the current
     * state.
     */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        return signedIn(new FirebaseUser(null, null));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (usersByEmail.containsKey(key(email))) {
            // Fails with a plain Exception, unlike Firebase, which gives
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(email, password);
        usersByEmail.put(key(email), user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = usersByEmail.get(key(email));
        if (user == null || !user.password.equals(password)) {
            return Tasks.forException(new Exception("The email or the password is wrong."));
        }
        return signedIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(key(email))) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        // Sends no e-mail; it only checks that the address is known.
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** Gives the anonymous user the e-mail and password of the credential; its uid stays. */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (usersByEmail.containsKey(key(credential.email))) {
            return Tasks.forException(new Exception("This credential is already associated with a different user account."));
        }
        user.email = credential.email;
        user.password = credential.password;
        usersByEmail.put(key(credential.email), user);
        return Tasks.forResult(new AuthResult(user));
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    private void notifyListeners() {
        Handler main = new Handler(Looper.getMainLooper());
        for (final AuthStateListener l : listeners) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    l.onAuthStateChanged(FirebaseAuth.this);
                }
            });
        }
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }
}
