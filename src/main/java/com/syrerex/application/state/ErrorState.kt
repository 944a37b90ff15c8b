/*
 * Data class holding a Throwable as a State; equality compares that error.
 */
package com.syrerex.application.state

data class ErrorState(val error: Throwable) : State()
