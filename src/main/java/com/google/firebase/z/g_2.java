package com.google.firebase.z;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

public class g_2 {
    /**
     * Maps a T to a version string.
     */
    public interface a_2<T> {
        String a(T t_);
    }

    /**
     * For a version known up front.
     */
    public static n<?> a(String name_, String version_) {
        return n.g(new c_2(name_, version_), f_2.class);
    }

    /**
     * For a version computed from the Context when the component is built.
     */
    public static n<?> b(String str_, a_2<Context> versionExtractor_) {
        n.b_2 builder = n.h(f_2.class);
        builder.b(u.i(Context.class));
        builder.f(new b_2(str_, versionExtractor_));
        return builder.d();
    }
}
