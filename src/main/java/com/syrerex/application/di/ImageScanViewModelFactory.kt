/*
 * Creates an ImageScanViewModel from the segmentation, local template and concept data sources,
 * each resolved from the scope when the factory runs.
 */
package com.syrerex.application.di

import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import template.datasource.SegmentationDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ImageScanViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.image_scan.ImageScanViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.image_scan.ImageScanViewModel {
        // The arguments are positional, in the order segmentation, local template, concept.
        // Reordering the constructor's parameters means this call must be reordered too.
        return com.syrerex.features.image_scan.ImageScanViewModel(
            scope.get<SegmentationDataSource>(),
            scope.get<LocalTemplateDataSource>(),
            scope.get<ConceptDataSource>()
            )
    }
}
