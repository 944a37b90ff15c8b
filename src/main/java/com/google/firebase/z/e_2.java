/*
 * Process-wide registry created lazily by a() with double-checked locking. The volatile field lets
 * other threads see the fully built instance. b() returns a read-only view over the live set
 * rather than a copy.
 */
package com.google.firebase.z;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class e_2 {
    private static volatile e_2 b;
    private final Set<f_2> a = new HashSet();

    e_2() {
    }

    public static e_2 a() {
        e_2 registry = b;
        if (registry == null) {
            synchronized (e_2.class) {
                registry = b;
                if (registry == null) {
                    registry = new e_2();
                    b = registry;
                }
            }
        }

        return registry;
    }

    Set<f_2> b() {
        synchronized (a) {
            return Collections.unmodifiableSet(a);
        }
    }
}
