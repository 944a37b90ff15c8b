/*
 * Owns a native rendering context that is created on construction, cleared on demand and destroyed
 * on finalization; render draws a PGImage's native image through it.
 */
package com.syrerex.photograph.core;

import com.sun.jna.Pointer;

public class PGContext {
    Pointer wrapped;

    public PGContext() {
        this.wrapped = PhotoGraph.pg_context_create();
    }

    public void clearCache() {
        PhotoGraph.pg_context_clear_cache(wrapped);
    }

    @Override
    protected void finalize() throws Throwable {
        PhotoGraph.pg_context_destroy(wrapped);
        super.finalize();
    }

    public void render(PGImage image) {
        PhotoGraph.pg_context_render(wrapped, image.wrapped);
    }
}
