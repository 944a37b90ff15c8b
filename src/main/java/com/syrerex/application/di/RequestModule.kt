/*
 * Registers lazily created singletons for the UploadImageRequest object and one
 * InteractiveSegmentationRequest.Factory instance.
 */
package com.syrerex.application.di

import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import com.syrerex.features.template_edit.data.remote.model.request.UploadImageRequest
import org.koin.core.module.Module
import org.koin.dsl.module

/*
    Request module
 */
val requestModule: Module = module(createdAtStart = false) {
    single {
        // No constructor is called, so the bound value is UploadImageRequest's object itself.
        UploadImageRequest
    }
    single {
        InteractiveSegmentationRequest.Factory()
    }
}
