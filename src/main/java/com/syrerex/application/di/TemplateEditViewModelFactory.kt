/*
 * Creates a BatchModeViewModel from the segmentation, local template and concept data sources and
 * the preferences store.
 */
package com.syrerex.application.di

import app.storage.PreferencesStore
import template.datasource.ConceptDataSource
import template.datasource.SegmentationDataSource
import template.datasource.LocalTemplateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TemplateEditViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.template_edit.ui.BatchModeViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.template_edit.ui.BatchModeViewModel {
        // Named arguments keep this call independent of the constructor's parameter order.
        // PreferencesStore is the shared single from StorageClientFactory, so settings read here
        // match those that other view models write.
        return com.syrerex.features.template_edit.ui.BatchModeViewModel(
            segmentationDataSource = scope.get<SegmentationDataSource>(),
            localTemplateDataSource = scope.get<LocalTemplateDataSource>(),
            conceptDataSource = scope.get<ConceptDataSource>(),
            sharedPreferences = scope.get<PreferencesStore>()

        )
    }
}
