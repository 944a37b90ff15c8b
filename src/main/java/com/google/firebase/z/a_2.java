package com.google.firebase.z;

import com.google.firebase.components.o;
import com.google.firebase.components.q;

/**
 * Stateless factory: each call pairs the container's f_2 set with the shared e_2.
 */
public final class a_2 implements q {
    public static final a_2 a = new a_2();

    private a_2() {
    }

    @Override
    public final Object a(o container) {
        return new d_2(container.c(f_2.class), e_2.a());
    }
}
