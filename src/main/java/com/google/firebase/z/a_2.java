/*
 * Singleton component factory that builds a d_2 from every f_2 in the container's set together
 * with the process-wide e_2 registry.
 */
package com.google.firebase.z;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class a_2 implements ComponentFactory {
    public static final a_2 a = new a_2();

    private a_2() {
    }

    @Override
    public final Object create(ComponentContainer container) {
        return new d_2(container.setOf(f_2.class), e_2.a());
    }
}
