package com.syrerex.application;

import app.startup.StartupRunner;

import d.e.a.e.h.g_2;

import kotlin.jvm.internal.Intrinsics;

public final class FailureListener implements g_2 {
        public final PhotoRoomApplication app;

        public FailureListener(PhotoRoomApplication application) {
            this.app = application;
        }

        @Override
        public final void c(Exception exception) {
            Intrinsics.checkNotNullParameter(exception, "it");
            // On any failure, startup still runs the setup task. The exception is not otherwise
            // used.
            new StartupRunner(this.app, new ApplicationSetupTask(this.app)).start();
        }
}
