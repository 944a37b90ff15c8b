/*
 * Creates an EditTemplateViewModel, the widest consumer in this graph, with seven dependencies. It
 * draws on template sync, local and remote template sources, concepts, segmentation, preferences
 * and fonts.
 */
package com.syrerex.application.di

import app.template.sync.FontManager
import app.template.sync.TemplateSyncManager
import app.storage.PreferencesStore
import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import template.datasource.SegmentationDataSource
import com.syrerex.features.home.data.RemoteTemplateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TemplateEditorViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.template_edit.ui.EditTemplateViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.template_edit.ui.EditTemplateViewModel {
        // TemplateSyncManager, PreferencesStore and FontManager resolve to singles registered in
        // AppModuleDefinition, so the editor shares their state with other screens. The remaining
        // four are looked up by type. Named arguments keep the call valid if the constructor
        // reorders its parameters.
        return com.syrerex.features.template_edit.ui.EditTemplateViewModel(
            templateSyncManager = scope.get<TemplateSyncManager>(),
            localTemplateDataSource = scope.get<LocalTemplateDataSource>(),
            remoteTemplateDataSource = scope.get<RemoteTemplateDataSource>(),
            conceptDataSource = scope.get<ConceptDataSource>(),
            segmentationDataSource = scope.get<SegmentationDataSource>(),
            sharedPreferencesUtil = scope.get<PreferencesStore>(),
            fontManager = scope.get<FontManager>()
        )
    }
}
