package com.syrerex.application.state

/**
 * Posted while a screen waits for a result; a single shared instance.
 */
object PendingState : State()
