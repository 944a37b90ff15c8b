/*
 * Value holder for a single token string. Equality, hash and toString are all based on that token
 * alone, so two instances with the same token, or with both tokens null, are equal.
 */
package com.google.firebase.y;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public class b_2 {
    private String a;

    @Override
    public boolean equals(Object obj_) {
        if (!(obj_ instanceof b_2)) {
            return false;
        }
        b_2 other = (b_2) obj_;
        return Objects.equal(a, other.a);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{a});
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("token", a);
        return helper.toString();
    }

    public b_2(String token) {
        a = token;
    }
}
