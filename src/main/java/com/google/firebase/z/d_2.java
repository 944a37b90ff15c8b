/*
 * Builds a space-separated string of name/version pairs. The f_2 values supplied as components are
 * joined once, in the constructor. a() then appends, on each call, whatever the shared e_2
 * registry holds at that moment. b() declares the component, with a set dependency on f_2 and
 * a_2.a as its factory.
 */
package com.google.firebase.z;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements h_2 {
    private final String a;
    private final e_2 b;

    d_2(Set<f_2> libraryVersions_, e_2 registry_) {
        a = c(libraryVersions_);
        b = registry_;
    }

    public static Component<h_2> b() {
        Component.Builder<h_2> builder = Component.builder(h_2.class);
        builder.add(Dependency.setOf(f_2.class));
        builder.factory(a_2.a);
        return builder.build();
    }

    /**
     * For entries x/1 and y/2 this yields "x/1 y/2". A space is written only when another entry
     * follows, so there is no trailing space, and an empty set gives "". The order follows the
     * set's iterator.
     */
    private static String c(Set<f_2> libraryVersions_) {
        StringBuilder builder_ = new StringBuilder();
        Iterator<f_2> iterator_ = libraryVersions_.iterator();
        while (iterator_.hasNext()) {
            f_2 libraryVersion_ = iterator_.next();
            builder_.append(libraryVersion_.a());
            builder_.append('/');
            builder_.append(libraryVersion_.b());
            if (iterator_.hasNext()) {
                builder_.append(' ');
            }
        }
        return builder_.toString();
    }

    @Override
    public String a() {
        // Skipping an empty registry avoids adding a trailing space after the component list.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + ' ' + c(b.b());
    }
}
