/*
 * Three-way direction value: downward, upward, or no movement.
 */
package com.syrerex.models

enum class Direction {
    DOWN,
    UP,
    NONE
}
