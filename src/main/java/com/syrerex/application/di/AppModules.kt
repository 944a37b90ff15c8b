/*
 * Exposes the app-wide Koin module, built by applying AppModuleDefinition to a new module
 * declaration.
 */
package com.syrerex.application.di

import org.koin.dsl.module

val appCoreModule = module(moduleDeclaration = AppModuleDefinition)
