/*
 * Singleton thread factory that names every thread it creates ExportThread, so those threads show
 * up under that name in thread dumps.
 */
package com.syrerex.features.template_edit.ui;

import java.util.concurrent.ThreadFactory;

public final class ExportThreadFactory implements ThreadFactory {
    public static final ExportThreadFactory INSTANCE = new ExportThreadFactory();

    private ExportThreadFactory() {
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ExportThread");
    }
}
