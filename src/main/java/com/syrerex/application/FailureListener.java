/*
 * Failure callback for a Play services task. Whatever the exception, it starts a StartupRunner for
 * the application with a new ApplicationSetupTask, so setup still runs after the task fails.
 */
package com.syrerex.application;

import app.startup.StartupRunner;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.jvm.internal.Intrinsics;

public final class FailureListener implements OnFailureListener {
        public final PhotoRoomApplication app;

        public FailureListener(PhotoRoomApplication application) {
            this.app = application;
        }

        @Override
        public final void onFailure(Exception exception) {
            Intrinsics.checkNotNullParameter(exception, "it");
            new StartupRunner(this.app, new ApplicationSetupTask(this.app)).start();
        }
}
