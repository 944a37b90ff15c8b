/*
 * Helpers that produce f_2 components. a() registers a fixed name and version as an instance. b()
 * requires a Context and lets the nested a_2 extractor compute the version when the component is
 * created.
 */
package com.google.firebase.z;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class g_2 {
    public interface a_2<T> {
        String a(T t_);
    }

    public static Component<?> a(String name_, String version_) {
        return Component.of(new c_2(name_, version_), f_2.class);
    }

    public static Component<?> b(String str_, a_2<Context> versionExtractor_) {
        Component.Builder<f_2> builder = Component.builder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(new b_2(str_, versionExtractor_));
        return builder.build();
    }
}
