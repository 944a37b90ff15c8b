/*
 * Forwards every editor action from a login field to LoginActivity.handleEditorAction and always
 * returns true, so the action counts as consumed whatever its id.
 */
package com.syrerex.features.login.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    public final LoginActivity loginActivity;

    public LoginEditorActionListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        LoginActivity.handleEditorAction(this.loginActivity, textView, actionId, keyEvent);
        return true;
    }
}
