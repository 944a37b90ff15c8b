/*
 * Component factory that waits until creation to read the version: it takes the Context from the
 * container, passes it to the stored extractor, and wraps the name and result in a c_2.
 */
package com.google.firebase.z;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class b_2 implements ComponentFactory {
    public final String a;
    public final g_2.a_2 b;

    public b_2(String libraryName, g_2.a_2 versionExtractor) {
        a = libraryName;
        b = versionExtractor;
    }

    @Override
    public final Object create(ComponentContainer container) {
        return new c_2(a, b.a((Context) container.get(Context.class)));
    }
}
