/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth), which is
 * not served here and needs Google's servers. Accounts live in memory, one set per process.
 *
 * Rules the local backend replacement and the tests rely on:
 * - Custom tokens: signInWithCustomToken accepts "local-token:<uid>:<email>" (uid and email both
 *   non-empty, uid without ':'), and signs in the account <uid>, created if new, with that email.
 *   Any other token fails with FirebaseAuthException ERROR_INVALID_CUSTOM_TOKEN.
 * - ID tokens: FirebaseUser.getIdToken answers "local-id-token:<uid>".
 * - Email links: sendSignInLinkToEmail "mails" <ActionCodeSettings url> with mode=signIn and a
 *   fresh oobCode added to its query; getSentSignInLink(email) reads that mail. A code signs in
 *   once, and only with the address it was sent to; otherwise FirebaseAuthActionCodeException.
 * - Credentials (Facebook, Apple): an account is found by provider and token, or made for them.
 *   Linking a credential that another account holds fails with
 *   FirebaseAuthUserCollisionException carrying a credential that signs in to that account.
 * Tasks come back complete; auth-state listeners are called on the main thread, on registering
 * and whenever the signed-in user changes.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> uidByCredential = new HashMap<>();
    private final Map<String, String> emailByCode = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            signIn(account(UUID.randomUUID().toString(), true));
        }
        return Tasks.forResult(new AuthResult(currentUser, null));
    }

    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        String[] parts = token == null ? new String[0] : token.split(":", 3);
        if (parts.length != 3 || !parts[0].equals("local-token") || parts[1].isEmpty() || parts[2].isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CUSTOM_TOKEN",
                    "The custom token format is incorrect."));
        }
        FirebaseUser user = account(parts[1], false);
        user.anonymous = false;
        user.email = parts[2];
        signIn(user);
        return Tasks.forResult(new AuthResult(user, null));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = uidByCredential.get(credential.key());
        if (uid == null) {
            uid = UUID.nameUUIDFromBytes(credential.key().getBytes()).toString();
            uidByCredential.put(credential.key(), uid);
        }
        FirebaseUser user = account(uid, false);
        user.anonymous = false;
        signIn(user);
        return Tasks.forResult(new AuthResult(user, credential));
    }

    public synchronized Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings settings) {
        String code = UUID.randomUUID().toString();
        emailByCode.put(code, email);
        outbox.put(email, Uri.parse(settings.getUrl()).buildUpon()
                .appendQueryParameter("mode", "signIn")
                .appendQueryParameter("oobCode", code)
                .build().toString());
        return Tasks.forResult(null);
    }

    /** Stand-in only: the last sign-in link mailed to this address, or null. */
    public synchronized String getSentSignInLink(String email) {
        return outbox.get(email);
    }

    public boolean isSignInWithEmailLink(String link) {
        Uri uri = Uri.parse(link);
        String code = uri.isHierarchical() ? uri.getQueryParameter("oobCode") : null;
        return "signIn".equals(uri.isHierarchical() ? uri.getQueryParameter("mode") : null)
                && code != null && !code.isEmpty();
    }

    public synchronized Task<AuthResult> signInWithEmailLink(String email, String link) {
        String code = isSignInWithEmailLink(link) ? Uri.parse(link).getQueryParameter("oobCode") : null;
        String sentTo = code == null ? null : emailByCode.get(code);
        if (sentTo == null || !sentTo.equalsIgnoreCase(email)) {
            return Tasks.forException(new FirebaseAuthActionCodeException("ERROR_INVALID_ACTION_CODE",
                    "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."));
        }
        emailByCode.remove(code);
        FirebaseUser user = null;
        for (FirebaseUser account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) user = account;
        }
        if (user == null) user = account(UUID.randomUUID().toString(), false);
        user.anonymous = false;
        user.email = email;
        signIn(user);
        return Tasks.forResult(new AuthResult(user, null));
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) return;
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        String holder = uidByCredential.get(credential.key());
        if (holder != null && !holder.equals(user.uid)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account.",
                    new AuthCredential(credential.provider, credential.token)));
        }
        uidByCredential.put(credential.key(), user.uid);
        user.anonymous = false;
        return Tasks.forResult(new AuthResult(user, credential));
    }

    private FirebaseUser account(String uid, boolean anonymous) {
        FirebaseUser user = accounts.get(uid);
        if (user == null) {
            user = new FirebaseUser(this, uid, anonymous);
            accounts.put(uid, user);
        }
        return user;
    }

    private void signIn(FirebaseUser user) {
        boolean changed = currentUser != user;
        currentUser = user;
        if (changed) notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            main.post(() -> listener.onAuthStateChanged(this));
        }
    }
}
