/*
 * Builds a SegmentationDataSource from the Android context, two segmentation APIs and two request
 * builders. The builders are the UploadImageRequest companion object and an
 * InteractiveSegmentationRequest.Factory. Every dependency is looked up when the factory runs.
 */
package com.syrerex.application.di

import template.datasource.SegmentationDataSource
import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import com.syrerex.features.template_edit.data.remote.model.request.UploadImageRequest
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TemplateEditServiceFactory :
    (Scope, DefinitionParameters) -> SegmentationDataSource {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): SegmentationDataSource {
        return SegmentationDataSource(
            // first dependency comes from a static helper that reads the scope
            scope.androidContext(),
            scope.get<com.syrerex.features.template_edit.data.segmentationapi.SegmentationApi>(),
            scope.get<com.syrerex.features.template_edit.data.segmentationapi.InteractiveSegmentationApi>(),
            scope.get<UploadImageRequest.Companion>(),
            scope.get<InteractiveSegmentationRequest.Factory>()
        )
    }
}
