/*
 * Singleton thread factory that names every thread it creates ExportThread.
 */
package com.syrerex.features.template_edit.ui;

import java.util.concurrent.ThreadFactory;

public final class ExportThreadFactoryAlt implements ThreadFactory {
    public static final ExportThreadFactoryAlt INSTANCE = new ExportThreadFactoryAlt();

    /**
     * The private constructor leaves INSTANCE as the only instance of this factory.
     */
    private ExportThreadFactoryAlt() {
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ExportThread");
    }
}
