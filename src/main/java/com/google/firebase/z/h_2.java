/*
 * Component contract that supplies a single string through a().
 */
package com.google.firebase.z;

public interface h_2 {
    String a();
}
