/*
 * Dialog button listener that builds a main-selector intent for the email app category and starts
 * it through a chooser titled login_email_open_app; the clicked button and dialog are not used.
 */
package com.syrerex.features.login.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.syrerex.editorphotoscamera.R;

public final class OpenEmailAppDialogListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    public OpenEmailAppDialogListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = this.activity;
        Intent intent = Intent.makeMainSelectorActivity("android.intent.action.MAIN",
                "android.intent.category.APP_EMAIL");
        // The new-task flag starts the chosen email app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.login_email_open_app)));
    }
}
