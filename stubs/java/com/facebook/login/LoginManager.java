/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login, which cannot
 * log in offline). There is no Facebook app or web dialog here: logInWithReadPermissions answers
 * as the login screen would, on the main thread right after the call, with the result
 * RESULT_OK and the access token "local-facebook-token" (this machine's one Facebook account),
 * delivered to the CallbackManager given to registerCallback under request code LOGIN_REQUEST_CODE.
 * A test can give other results itself: callbackManager.onActivityResult(LOGIN_REQUEST_CODE,
 * RESULT_CANCELED, null) cancels, and any other result code is an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;
    static final String EXTRA_TOKEN = "com.facebook.login.token";

    private static final LoginManager instance = new LoginManager();

    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN))));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Login failed with result code " + resultCode));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        CallbackManager manager = callbackManager;
        Intent result = new Intent().putExtra(EXTRA_TOKEN, "local-facebook-token");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager != null) manager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, result);
        });
    }
}
