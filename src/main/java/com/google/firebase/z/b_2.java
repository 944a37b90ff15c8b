package com.google.firebase.z;

import android.content.Context;

import com.google.firebase.components.o;
import com.google.firebase.components.q;

/**
 * The version is taken from the container's Context each time the component is built, not when
 * this factory is created.
 */
public final class b_2 implements q {
    public final String a;
    public final g_2.a_2 b;

    public b_2(String libraryName, g_2.a_2 versionExtractor) {
        a = libraryName;
        b = versionExtractor;
    }

    @Override
    public final Object a(o container) {
        return new c_2(a, b.a((Context) container.a(Context.class)));
    }
}
