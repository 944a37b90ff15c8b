/*
 * Immutable pair of library name and version, exposed through a() and b(). The constructor rejects
 * null for either one, so the methods below never see null fields.
 */
package com.google.firebase.z;

import java.util.Objects;

final class c_2 extends f_2 {
    private final String a;
    private final String b;

    c_2(String libraryName, String version) {
        Objects.requireNonNull(libraryName, "Null libraryName");
        a = libraryName;
        Objects.requireNonNull(version, "Null version");
        b = version;
    }

    @Override
    public String a() {
        return a;
    }

    @Override
    public String b() {
        return b;
    }

    @Override
    public boolean equals(Object obj_) {
        if (obj_ == this) {
            return true;
        }
        // Any f_2 is accepted and compared through its a() and b(), so a different f_2 subclass
        // holding the same values counts as equal.
        if (!(obj_ instanceof f_2)) {
            return false;
        }
        f_2 other = (f_2) obj_;
        return a.equals(other.a()) && b.equals(other.b());
    }

    @Override
    public int hashCode() {
        // Both hashes are mixed with the multiplier 1000003, so swapping name and version
        // generally gives a different hash.
        return ((a.hashCode() ^ 1000003) * 1000003) ^ b.hashCode();
    }

    @Override
    public String toString() {
        return "LibraryVersion{libraryName=" + a + ", version=" + b + "}";
    }
}
