package com.google.firebase.z;

/**
 * A library's name and version, as c_2 holds them and d_2 formats them.
 */
public abstract class f_2 {
    public abstract String a();

    public abstract String b();
}
