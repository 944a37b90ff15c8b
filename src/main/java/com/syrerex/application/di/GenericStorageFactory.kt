/*
 * Supplies a Firebase StorageReference by reading the GENERIC storage location's reference. The
 * definition parameters are ignored.
 */
package com.syrerex.application.di

import app.storage.StorageLocation
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GenericStorageFactory : (Scope, DefinitionParameters) -> com.google.firebase.storage.StorageReference {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.google.firebase.storage.StorageReference =
        StorageLocation.GENERIC.reference
}
