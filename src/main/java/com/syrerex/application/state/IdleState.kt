/*
 * Singleton State with no fields; every use is the same instance.
 */
package com.syrerex.application.state

object IdleState : State()
