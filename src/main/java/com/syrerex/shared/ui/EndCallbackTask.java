/*
 * Wraps a Kotlin Function0 so it can run wherever a Runnable is expected; its return value is
 * discarded.
 */
package com.syrerex.shared.ui;

import kotlin.jvm.functions.Function0;

public final class EndCallbackTask implements Runnable {
    public final Function0 endCallback;

    @Override
    public final void run() {
        this.endCallback.invoke();
    }

    public EndCallbackTask(Function0 endCallback) {
        this.endCallback = endCallback;
    }
}
