package com.syrerex.application;

import app.startup.StartupRunner;

import d.e.a.e.h.g_2;

import kotlin.z.c.k_2;

public final class FailureListener implements g_2 {
        public final PhotoRoomApplication app;

        public FailureListener(PhotoRoomApplication application) {
            this.app = application;
        }

        @Override
        public final void c(Exception exception) {
            k_2.e(exception, "it");
            // On any failure, startup still runs the setup task. The exception is not otherwise
            // used.
            new StartupRunner(this.app, new ApplicationSetupTask(this.app)).start();
        }
}
