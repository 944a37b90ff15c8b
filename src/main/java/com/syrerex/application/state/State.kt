/*
 * Open base class with no members, extended by ErrorState and IdleState.
 */
package com.syrerex.application.state

open class State
